/*
 * Fills one bubble of the report's bubble chart: fillFields looks up the circle and two labels and
 * shapes the circle as a full disc, then setItem colours it and fills or hides the labels for each
 * item, clearing the pie's cache before each redraw.
 */
package ru.dalretra.android.holders;

import android.view.View;

import java.math.BigDecimal;

import ru.dalretra.android.R;
import ru.dalretra.android.suggest.report.BubbleChartItem;
import ru.dalretra.android.suggest.report.Group;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.BubbleChart;
import ru.dalretra.android.widget.PieView;
import ru.dalretra.android.widget.TextView;

/**
 * One bubble of the report's bubble chart: a circle in the item's colour with the group title
 * and total inside. An item without a report is a blank grey bubble.
 */
public class BubbleChartItemViewHolder extends BubbleChart.ViewHolder {
    private PieView mPieView;
    private TextView mTitleLabel;
    private TextView mSumLabel;

    @Override
    protected int getLayout() {
        return R.layout.report_bubble_chart_item;
    }

    @Override
    protected void fillFields() {
        mPieView = (PieView) view.findViewById(R.id.pie_view);
        mTitleLabel = (TextView) view.findViewById(R.id.title_label);
        mSumLabel = (TextView) view.findViewById(R.id.sum_label);
        // Angles from 0 to 2π with an inner radius of 0 draw a whole filled disc rather than a
        // sector or ring.
        mPieView.setStartAngle(0);
        mPieView.setEndAngle(2 * Math.PI);
        mPieView.setInnerRadius(0, false, false);
    }

    public void setItem(BubbleChartItem item) {
        if (item.report != null) {
            mPieView.setColor(item.color);
            mTitleLabel.setText(((Group) item.report.getGroup()).title);
            // A report without a total leaves the sum label empty while it stays visible.
            mSumLabel.setText(item.report.total != null ? ZenUtils.getFormattedSum(item.report.total, BigDecimal.TEN, true) : null);
            // Made visible again because a reused holder may have hidden the labels for a blank
            // item.
            mTitleLabel.setVisibility(View.VISIBLE);
            mSumLabel.setVisibility(View.VISIBLE);
        } else {
            mPieView.setColor(ZenUtils.getColor(R.color.background));
            mTitleLabel.setVisibility(View.GONE);
            mSumLabel.setVisibility(View.GONE);
        }
        mPieView.clearCache();
        mPieView.invalidate();
    }
}
