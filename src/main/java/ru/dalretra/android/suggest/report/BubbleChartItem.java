package ru.dalretra.android.suggest.report;

import ru.dalretra.android.widget.BubbleChart;

/**
 * Bubble of a report node: the node it stands for and its palette colour.
 */
public class BubbleChartItem extends BubbleChart.Item {
    public Report report;
    public int color;
}
