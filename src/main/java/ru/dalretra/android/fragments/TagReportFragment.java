/*
 * Shows a report of money grouped by tag or payee for one period at a time, and lets the user step
 * between periods and drill into groups. A vertical pager holds two pages: a bubble chart with
 * period arrows, and a list with a pie pager, a bar chart, a total row and one row per group.
 * Periods are integer offsets from the periods that contain the moment of construction. mOffset,
 * mPrevOffset and mNextOffset name the current period and its two neighbours, and each chart pager
 * keeps three charts for those slots, which it rotates after a swipe. LoadTask builds a
 * multi-period Report in stages and posts each stage through DalreTra.runOnMainThread to
 * mergeReport, which stores it in mReport and reloads only the slots whose offset matches. mTag is
 * the drill-down selection that every adapter passes to mReport.get, and setTag and onBackPressed
 * move it up and down.
 */
package ru.dalretra.android.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.adapters.ListViewAdapter;
import ru.dalretra.android.holders.BubbleChartItemViewHolder;
import ru.dalretra.android.holders.TagReportItemViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.suggest.CustomPeriod;
import ru.dalretra.android.suggest.Month;
import ru.dalretra.android.suggest.Period;
import ru.dalretra.android.suggest.Week;
import ru.dalretra.android.suggest.Year;
import ru.dalretra.android.suggest.report.BubbleChartItem;
import ru.dalretra.android.suggest.report.Group;
import ru.dalretra.android.suggest.report.Report;
import ru.dalretra.android.suggest.report.payeereport.PayeeGroup;
import ru.dalretra.android.suggest.report.tagreport.TagGroup;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.widget.BarChart;
import ru.dalretra.android.widget.BubbleChart;
import ru.dalretra.android.widget.Chart;
import ru.dalretra.android.widget.PieChart;
import ru.dalretra.android.widget.TextView;

/**
 * The list adapter, the bar chart data source and both chart adapters read the shared offsets,
 * mReport and mTag on every redraw, so any change to those fields must be followed by the matching
 * reload calls.
 */
public class TagReportFragment extends ReportFragment {
    /**
     * Count of bars in the bar chart. It is fixed in the constructor through getNumberOfPeriods,
     * so an override of that method runs before any subclass field initializers.
     */
    private final int mNumberOfPeriods;
    /**
     * One-shot flag taken from the sticky Event. onCreateView uses it to open the list page at
     * index 1 and then clears it.
     */
    private boolean mShowPieChart;
    /**
     * Group currently drilled into, or null for the top level. Its parent chain is what
     * onBackPressed walks back through.
     */
    protected Group mTag;
    /**
     * Root report keyed by Period, and each period subreport is keyed by Group. It stays null
     * until the first mergeReport.
     */
    protected Report mReport;
    private final Year mYear;
    private final Month mMonth;
    private final Week mWeek;
    private final PieChart.Adapter mPieChartAdapter;
    private final BubbleChart.Adapter mBubbleChartAdapter;
    private final ListViewAdapter mListViewAdapter;
    /**
     * Offset of the leftmost bar. The bars cover mFirstBarOffset to mFirstBarOffset +
     * mNumberOfPeriods - 1.
     */
    protected int mFirstBarOffset;
    /**
     * Offset of the shown period, where 0 is the period containing the construction time and
     * negative values lie in the past.
     */
    protected int mOffset;
    protected int mPrevOffset;
    protected int mNextOffset;
    private ListView mListView;
    private TextView mNoDataLabel;
    private TextView mPeriodLabel;
    /**
     * Slot 0 shows mPrevOffset, slot 1 shows mOffset and slot 2 shows mNextOffset.
     * ChartViewPagerAdapter creates the charts lazily and rotates them inside these arrays.
     */
    private final PieChart[] mPieCharts;
    private final BubbleChart[] mBubbleCharts;
    private final ChartViewPagerAdapter mPieChartViewPagerAdapter;
    private final ChartViewPagerAdapter mBubbleChartViewPagerAdapter;
    /**
     * Both adapters are listed so that a settled swipe in either pager rotates the charts of both,
     * which keeps pie and bubble slots showing the same offsets.
     */
    private final ChartViewPagerAdapter[] mChartViewPagerAdapters;
    private BarChart mBarChart;
    private View mBarChartContainer;
    private View mBubbleChartContainer;
    /**
     * Set during chart rotation so that the setCurrentItem(1) inside onPageScrollStateChanged
     * cannot start a second rotation. It is an outer field, so one flag covers both pagers.
     */
    private boolean mSelfCalled;
    /**
     * Last grouping period class and custom period seen by onFilterChanged. A change in either
     * resets the offset to 0.
     */
    private Class mOldPeriod;
    private CustomPeriod mOldCustomPeriod;

    /**
     * mYear, mMonth and mWeek are anchored to now, and every offset in this class is measured from
     * them. The adapters below are anonymous classes that read the fragment's fields each time a
     * chart asks for data.
     */
    public TagReportFragment() {
        Date now = new Date();
        mYear = new Year(now);
        mMonth = new Month(now);
        mWeek = new Week(now);
        mNumberOfPeriods = getNumberOfPeriods();
        mPieChartAdapter = new PieChart.Adapter() {
            @Override
            public PieChart.Item[] getItems(PieChart pieChart) {
                // The chart instance decides the offset: the chart in slot 0 uses mPrevOffset, the
                // one in slot 2 uses mNextOffset, and any other uses mOffset.
                int offset = mOffset;
                if (pieChart == mPieCharts[0]) {
                    offset = mPrevOffset;
                } else if (pieChart == mPieCharts[2]) {
                    offset = mNextOffset;
                }

                // The pie uses the whole period report, not the tag-filtered one, so every group
                // stays visible and colorItems dims the groups that are not selected.
                Report report = mReport != null ? mReport.get(periodWithOffset(offset)) : null;
                PieChart.Item[] items = report == null ? null : report.pieItems;
                // An empty or missing report draws a single ring item spanning 0 to 2π in the
                // background color instead of no chart at all.
                if (items == null || items.length == 0) {
                    items = new PieChart.Item[]{
                            new PieChart.Item(0, 2 * Math.PI, 0.75f, 1, ZenUtils.getColor(R.color.background), null)
                    };
                } else {
                    colorItems(items, 0, 0);
                }
                return items;
            }

            // Recursive coloring. Top-level items take palette color i and are dimmed with
            // getAverageColor when a tag is selected and the item is neither that tag nor its
            // parent. Deeper items are darkened from their parent's color by i + 1, so the first
            // child uses getDarkenedColor(parent, 1), the second uses 2, and so on.
            private void colorItems(PieChart.Item[] items, int parentColor, int level) {
                if (items == null) return;
                for (int i = 0; i < items.length; i++) {
                    PieChart.Item item = items[i];
                    if (level == 0) {
                        item.color = PieChart.getColor(i);
                        if (mTag != null && !mTag.id.equals(item.id) &&
                                (mTag.parent == null || !mTag.parent.id.equals(item.id))) {
                            item.color = ZenUtils.getAverageColor(item.color);
                        }
                    } else {
                        item.color = ZenUtils.getDarkenedColor(parentColor, i + 1);
                    }
                    colorItems(item.items, item.color, level + 1);
                }
            }

            @Override
            public PieChart.Info getInfo(PieChart pieChart) {
                int offset = mOffset;
                if (pieChart == mPieCharts[0]) {
                    offset = mPrevOffset;
                } else if (pieChart == mPieCharts[2]) {
                    offset = mNextOffset;
                }

                Period period = periodWithOffset(offset);
                // The sum label comes from the tag-filtered report. A missing report shows "0"
                // with no selection, although the period title is still set.
                Report report = mReport != null ? mReport.get(period, mTag) : null;
                PieChart.Info info = new PieChart.Info();
                if (report == null) {
                    info.sum = "0";
                    info.selection = null;
                } else {
                    info.sum = ZenUtils.getFormattedSum(report.total, BigDecimal.TEN, true);
                    if (mTag == null) {
                        info.selection = null;
                    } else if (ZenUtils.objectEqual(mTag, mTag.parent)) {
                        info.selection = mTag.title + " (" + getString(R.string.report_withoutChildTags) + ")";
                    } else {
                        info.selection = mTag.title;
                    }
                }
                info.title = getPeriodTitle(period);
                return info;
            }
        };
        mBubbleChartAdapter = new BubbleChart.Adapter() {
            @Override
            public BubbleChart.ViewHolder onCreateViewHolder(BubbleChart bubbleChart, int viewType) {
                return ViewHolder.getViewHolder(BubbleChartItemViewHolder.class, null, bubbleChart);
            }

            @Override
            public void onBindViewHolder(BubbleChart bubbleChart, BubbleChart.ViewHolder holder, int position, final BubbleChart.Item item) {
                BubbleChartItemViewHolder itemViewHolder = (BubbleChartItemViewHolder)holder;
                BubbleChartItem bubbleChartItem = (BubbleChartItem)item;
                itemViewHolder.setItem(bubbleChartItem);
                // Only bubbles backed by a report get a click listener, and a recycled view has
                // its old listener cleared by setting null.
                itemViewHolder.getView().setOnClickListener(bubbleChartItem.report != null ? (view -> onReportSelection(position, false, false)) : null);
            }

            @Override
            public BubbleChart.Item[] getItems(BubbleChart bubbleChart) {
                // A null mReport returns null items, so nothing is drawn before the first merge.
                // Once a report exists, a period without bubbles draws a single empty
                // BubbleChartItem.
                BubbleChart.Item[] items = null;
                if (mReport != null) {
                    int offset;
                    if (bubbleChart == mBubbleCharts[0]) {
                        offset = mPrevOffset;
                    } else if (bubbleChart == mBubbleCharts[2]) {
                        offset = mNextOffset;
                    } else {
                        offset = mOffset;
                    }
                    Report report = mReport.get(periodWithOffset(offset), mTag);
                    if (report != null) {
                        items = report.bubbleItems;
                    }
                    if (items == null) {
                        items = new BubbleChart.Item[]{new BubbleChartItem()};
                    }
                }
                return items;
            }
        };
        mListViewAdapter = new ListViewAdapter() {
            @Override
            public int getCount() {
                Report report = mReport != null ? mReport.get(periodWithOffset(mOffset), mTag) : null;
                // Rows are pie pager (0), bar chart (1), total or no-data (2), then one row per
                // subreport. For example, a report with 4 subreports gives 7 rows. An empty
                // top-level report keeps only the 3 fixed rows.
                return report == null || (mTag == null && report.size() == 0) ? 3 : 3 + report.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 5;
            }

            @Override
            public int getItemViewType(int position) {
                // The view types are 0 and 1 for the charts, 2 for the total row, 3 for every
                // group row and 4 for no data. That makes 5 types, which must match
                // getViewTypeCount so ListView recycling never mixes layouts.
                if (position == 2) {
                    Report report = mReport != null ? mReport.get(periodWithOffset(mOffset), mTag) : null;
                    if (report == null) {
                        // "no data" row
                        return 4;
                    }
                }
                return Math.min(position, 3);
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                // The two chart rows are not selectable. The total row and the group rows are.
                return position >= 2;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    // Both chart rows are built once and the same view is returned every time,
                    // ignoring convertView, so the charts keep their state across list redraws.
                    if (mPieChartViewPagerAdapter.mViewPager == null) {
                        mPieChartViewPagerAdapter.setViewPager((ViewPager)ZenUtils.inflateLayout(R.layout.report_list_item_pie_chart, parent));
                    }
                    view = mPieChartViewPagerAdapter.mViewPager;
                } else if (position == 1) {
                    if (mBarChart == null) {
                        mBarChartContainer = ZenUtils.inflateLayout(R.layout.report_list_item_bar_chart, parent);
                        mBarChart = (BarChart)mBarChartContainer.findViewById(R.id.bar_chart);
                        mBarChart.setDataSource(new BarChart.DataSource() {
                            // Group period chosen in prepareValues. getValue and getTitle use it,
                            // so the bars and titles follow the report's grouping, and Month is
                            // used when none is known.
                            private Class<? extends Period> mPeriod;

                            @Override
                            public void prepareValues() {
                                mPeriod = mReport != null && mReport.filter != null ? mReport.filter.groupPeriod : null;
                                if (mPeriod == null) {
                                    mPeriod = Month.class;
                                }
                                if (mReport != null) {
                                    // Finds the largest tag-filtered total across the visible bars
                                    // and stores it as mReport.tagMax for getValue. For example,
                                    // totals 50, 200 and 100 give a max of 200 and bar heights of
                                    // 0.25, 1 and 0.5.
                                    BigDecimal max = BigDecimal.ZERO;
                                    for (int i = mFirstBarOffset; i < mFirstBarOffset + mNumberOfPeriods; i++) {
                                        Report report = mReport.get(periodWithOffset(mPeriod, i));
                                        if (report != null) {
                                            Report tagReport = report.get(mTag);
                                            if (tagReport != null && max.compareTo(tagReport.total) < 0) {
                                                max = tagReport.total;
                                            }
                                        }
                                    }
                                    mReport.tagMax = max;
                                }
                            }

                            @Override
                            public boolean isHighlighted(int index) {
                                // The bar at the current offset is highlighted. With
                                // mFirstBarOffset -5, index 5 is highlighted when mOffset is 0.
                                return mOffset == mFirstBarOffset + index;
                            }

                            @Override
                            public float getValue(int index) {
                                float value = 0;
                                if (mReport != null) {
                                    float max = mReport.tagMax == null ? 0 : mReport.tagMax.floatValue();
                                    // A zero max leaves every bar at 0, which avoids dividing by
                                    // zero when all totals are zero or no report exists yet.
                                    if (max != 0) {
                                        Report report = mReport.get(periodWithOffset(mPeriod, mFirstBarOffset + index), mTag);
                                        if (report != null) {
                                            value = (report.total == null ? 0 : report.total.floatValue()) / max;
                                        }
                                    }
                                }
                                return value;
                            }

                            @Override
                            public String getTitle(int index) {
                                Period period = periodWithOffset(mPeriod, mFirstBarOffset + index);
                                String title;
                                if (period.getClass() == Month.class) {
                                    Month month = (Month)period;
                                    // January bars show the year number instead of a month name,
                                    // which marks year boundaries on the axis. The month index is
                                    // shifted to 0-based for getMonthShortTitle.
                                    title = month.month == 1 ? String.valueOf(month.year) : ZenUtils.capitalize(ZenUtils.getMonthShortTitle(month.month - 1));
                                } else if (period.getClass() == Week.class) {
                                    Week week = (Week)period;
                                    // Weeks are labelled by their start as day.month with the
                                    // month padded to two digits, for example day 3 of month 7
                                    // becomes "3.07".
                                    title = week.day + "." + (week.month < 10 ? "0" : "") + week.month;
                                } else if (period.getClass() == CustomPeriod.class) {
                                    CustomPeriod customPeriod = (CustomPeriod)period;
                                    Calendar fromDate = Calendar.getInstance();
                                    fromDate.setTime(customPeriod.getFromDate());
                                    // Custom periods show their start day and short month name.
                                    // The format uses Locale.US only for the digits.
                                    title = String.format(Locale.US, "%d %s", fromDate.get(Calendar.DAY_OF_MONTH), ZenUtils.getMonthShortTitle(fromDate.get(Calendar.MONTH)));
                                } else {
                                    title = ZenUtils.capitalize(String.valueOf(period.year));
                                }
                                return title;
                            }
                        });
                        // Tapping a bar jumps to that bar's offset through setOffset, which moves
                        // the pie pager and so rotates both chart pagers.
                        mBarChart.setEventListener(itemNumber -> setOffset(mFirstBarOffset + itemNumber));
                        mBarChart.reloadData(false);
                    }
                    view = mBarChartContainer;
                } else {
                    // Rows from position 2 onward use the tag-filtered report of the current
                    // period, and the no-data label is also a single reused view.
                    Period period = periodWithOffset(mOffset);
                    Report report = mReport != null ? mReport.get(period, mTag) : null;
                    if (report == null) {
                        if (mNoDataLabel == null) {
                            mNoDataLabel = (TextView)ZenUtils.inflateLayout(R.layout.report_list_item_no_data, parent);
                        }
                        view = mNoDataLabel;
                    } else {
                        // Row 2 shows the current report itself. Rows 3 and up show subreports in
                        // sum order, at index position - 3.
                        final TagReportItemViewHolder itemViewHolder = ViewHolder.getViewHolder(TagReportItemViewHolder.class, convertView, parent);
                        if (position == 2) {
                            if (convertView == null) {
                                // The bold typeface is set only when a new holder view is created.
                                itemViewHolder.titleLabel.setTypeface("roboto_medium");
                            }
                        } else {
                            report = report.getReportsSortedBySum().get(position - 3);
                        }
                        // The top-level total row has no group. It shows the Income or Outcome
                        // label from the filter direction and hides the percent pie.
                        Group group = mTag == null && position == 2 ? null : (Group)report.getGroup();
                        boolean income = mFilter != null && mFilter.type.equals(MoneyObject.Direction.income);
                        if (group == null) {
                            itemViewHolder.percentContainer.setVisibility(View.GONE);
                            itemViewHolder.titleLabel.setText(income ? R.string.income : R.string.outcome);
                        } else {
                            itemViewHolder.percentContainer.setVisibility(View.VISIBLE);
                            itemViewHolder.pieView.setItem(report.pieItem, true, true, false);
                            // A group row whose id equals the selected tag holds the tag's own
                            // transactions apart from its children, so it gets the "without child
                            // tags" suffix. Row 2 never gets the suffix.
                            if (mTag == null || !mTag.id.equals(group.id) || position <= 2) {
                                itemViewHolder.titleLabel.setText(group.title);
                            } else {
                                itemViewHolder.titleLabel.setText(group.title + " (" + getString(R.string.report_withoutChildTags) + ")");
                            }
                        }
                        itemViewHolder.valueLabel.setText(ZenUtils.getFormattedSum(report.total, BigDecimal.TEN, true) + ZenUtils.NBSP + Profile.getUser().getInstrument().getSymbol());

                        // A budget is used only for Month grouping, and a zero budget counts as no
                        // budget so it cannot become a zero reference.
                        BigDecimal budget = mFilter.groupPeriod == Month.class ? report.getBudget() : null;
                        if (budget != null && budget.signum() == 0) {
                            budget = null;
                        }
                        double value = report.total.doubleValue();
                        // The reference is the budget if present, otherwise the tag's dynamics
                        // mean, otherwise 0, which hides the comparison text.
                        double reference = budget != null ? budget.doubleValue() : report.tagDynamicsMean != null ? report.tagDynamicsMean.doubleValue() : 0;
                        double rate;
                        if (reference == 0) {
                            rate = 0;
                            itemViewHolder.detailTextLabel.setVisibility(View.GONE);
                        } else if (value > reference) {
                            // Above the reference, rate is 1 plus the excess as a share of value,
                            // so it stays below 2. For example, value 150 and reference 100 give 1
                            // + 50/150 ≈ 1.33, and the text shows an excess of 50, which is 50%.
                            rate = 1 + (value - reference) / value;
                            if (income) {
                                // The over-limit background depends on direction: income and
                                // outcome use different drawables.
                                itemViewHolder.overView.setBackgroundResource(R.drawable.state_light_green_red);
                            } else {
                                itemViewHolder.overView.setBackgroundResource(R.drawable.state_light_pink_red);
                            }
                            itemViewHolder.detailTextLabel.setText(ZenUtils.getString(budget != null ? R.string.report_moreThanBudget : R.string.report_moreThanMean, ZenUtils.getFormattedSum(report.total.subtract(budget != null ? budget : report.tagDynamicsMean)), ZenUtils.getFormattedSum(new BigDecimal(100 * (value - reference) / reference), BigDecimal.TEN, true, 1)));
                            itemViewHolder.detailTextLabel.setVisibility(View.VISIBLE);
                        } else {
                            if (value < reference) {
                                itemViewHolder.detailTextLabel.setText(ZenUtils.getString(budget != null ? R.string.report_lessThanBudget : R.string.report_lessThanMean, ZenUtils.getFormattedSum((budget != null ? budget : report.tagDynamicsMean).subtract(report.total))));
                                itemViewHolder.detailTextLabel.setVisibility(View.VISIBLE);
                            } else {
                                itemViewHolder.detailTextLabel.setVisibility(View.GONE);
                            }
                            // At or below the reference, rate is value / reference, so value 80
                            // and reference 100 give 0.8, and the text reports 20 less. An exact
                            // match hides the text.
                            rate = value / reference;
                        }
                        itemViewHolder.setRate(rate);
                        // The percent is the row's share of the whole period total, not of the
                        // tag-filtered total. For example, 30 out of 120 gives 25.
                        itemViewHolder.setPercent(100 * value / mReport.get(period).total.doubleValue());
                        itemViewHolder.percentLabel.setClickable(true);
                        // Tapping the percent drills into the row's group, with its parent set to
                        // mTag so back returns here. Row 2 passes null, which returns to the top
                        // level.
                        itemViewHolder.percentLabel.setOnClickListener(v -> {
                            if (group != null && position != 2) {
                                group.parent = mTag;
                            }
                            setTag(position == 2 ? null : group);
                        });
                        view = itemViewHolder.getView();
                    }
                }
                return view;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 2 becomes position -1, which onReportSelection treats as "the current tag".
                // Rows 3 and up become indexes into the sum order, with drilling allowed.
                if (position >= 2) {
                    onReportSelection(position - 3, true, true);
                }
            }
        };
        // The current period starts at the right end of the bar chart. For example, with 6 bars
        // mFirstBarOffset is -5 and the bars cover offsets -5 to 0.
        mFirstBarOffset = -(mNumberOfPeriods - 1);
        mOffset = 0;
        mPrevOffset = -1;
        mNextOffset = 1;

        mPieCharts = new PieChart[3];
        mBubbleCharts = new BubbleChart[3];
        mPieChartViewPagerAdapter = new ChartViewPagerAdapter(mPieCharts);
        mBubbleChartViewPagerAdapter = new ChartViewPagerAdapter(mBubbleCharts);
        mChartViewPagerAdapters = new ChartViewPagerAdapter[]{mPieChartViewPagerAdapter, mBubbleChartViewPagerAdapter};
        mSelfCalled = false;

        mOldPeriod = Month.class;
        mOldCustomPeriod = null;
        mOldPeriod = Month.class;
    }

    protected int getNumberOfPeriods() {
        return BarChart.COUNT;
    }

    /**
     * Builds a chart for the given pager: the pie pager gets a PieChart and any other pager gets a
     * padded BubbleChart. Each chart draws through the shared adapters, which pick the offset from
     * the chart's slot.
     */
    protected Chart getViewPagerItem(ViewGroup viewGroup) {
        View view;
        if (viewGroup == mPieChartViewPagerAdapter.mViewPager) {
            PieChart pieChart = new PieChart(viewGroup.getContext());
            pieChart.setAdapter(mPieChartAdapter);
            pieChart.setOnItemClickListener(new PieChart.OnItemClickListener() {
                @Override
                public void onItemClicked(PieChart pieChart, PieChart.Item item) {
                    // Pie items without an id are not drillable. Others become a PayeeGroup or a
                    // TagGroup by the filter's grouping, with no parent set.
                    if (item.id != null) {
                        if (mFilter.groupByPayee) {
                            setTag(new PayeeGroup(item.id));
                        } else {
                            setTag(new TagGroup(item.id));
                        }
                    }
                }
            });
            view = pieChart;
        } else {
            BubbleChart bubbleChart = new BubbleChart(viewGroup.getContext());
            bubbleChart.setAdapter(mBubbleChartAdapter);
            bubbleChart.setPadding(ZenUtils.applyDimension(16), ZenUtils.applyDimension(16), ZenUtils.applyDimension(16), ZenUtils.applyDimension(16));
            view = bubbleChart;
        }
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return (Chart)view;
    }

    /**
     * Refreshes the list rows and the bubble page's period label for the current offset.
     */
    protected void updateChartInfoView() {
        mListViewAdapter.notifyDataSetChanged();
        if (mPeriodLabel != null) {
            mPeriodLabel.setText(getPeriodTitle(periodWithOffset(mOffset)));
        }
    }

    /**
     * With position ≥ 0, picks a subreport of the current tag-filtered report in sum or id order.
     * If drilling is allowed and that subgroup has children, it drills in and returns. Otherwise,
     * or with position < 0 (meaning mTag), it opens TagHistoryFragment with a filter narrowed to
     * the group and the current period's dates.
     */
    protected void onReportSelection(final int position, boolean sortedBySum, boolean allowSetTag) {
        Report report = mReport != null ? mReport.get(periodWithOffset(mOffset), mTag) : null;
        if (report != null) {
            Group group;
            if (position >= 0) {
                Report subreport;
                if (sortedBySum) {
                    subreport = report.getReportsSortedBySum().get(position);
                } else {
                    subreport = report.getReportsSortedById().get(position);
                }
                group = (Group)subreport.getGroup();
                if (allowSetTag && subreport.size() > 0) {
                    if (mTag != null) {
                        group.parent = mTag;
                    }
                    setTag(group);
                    return;
                }
            } else {
                group = mTag;
            }
            // The history filter is built from mFilter and then narrowed by tag or payee according
            // to the filter's grouping.
            TransactionFilter f = new TransactionFilter(mFilter);
            if (!mFilter.groupByPayee) {
                // Either of these two fixed group ids is matched literally, so the tag set holds
                // only that id and Profile.getTag is not consulted.
                if (group != null && (group.id.equals("00000000-0000-0000-0000-000000000000") || group.id.equals("00000000-0000-0000-0000-000000000001"))) {
                    f.tags = new HashSet<>();
                    f.tags.add(group.id);
                } else if (group != null) {
                    Tag tag = Profile.getTag(group.id);
                    if (tag != null) {
                        HashSet<String> tags = null;
                        // A new tag set is built only when the filter had no tag restriction.
                        // Otherwise the existing f.tags is kept and only firstTags is extended.
                        if (f.tags == null || f.tags.size() == 0) {
                            tags = new HashSet<>();
                        }
                        // Children are included at the top level, or when opening the root tag
                        // itself (no parent, same id, position < 0). The && binds tighter, so the
                        // test reads mTag == null || (mTag.parent == null && same id && position <
                        // 0).
                        if (mTag == null || mTag.parent == null && mTag.id.equals(tag.id) && position < 0) {
                            HashSet<String> children = tag.getChildTagId();
                            if (children != null) {
                                if (tags != null) {
                                    tags = children;
                                }
                                f.firstTags.addAll(children);
                            }
                        }
                        f.firstTags.add(tag.id);
                        if (tags != null) {
                            tags.add(tag.id);
                            f.tags = tags;
                        }
                    }
                }
            } else {
                if (group != null && (group.id.equals("00000000-0000-0000-0000-000000000000") || group.id.equals("00000000-0000-0000-0000-000000000001"))) {
                    f.payees = new HashSet<>();
                    f.payees.add(null);
                } else if (group != null) {
                    f.payees = new HashSet<>();
                    f.payees.add(group.id);
                }
            }
            // The range runs from the start of the current period to the start of the next one.
            f.fromDate = periodWithOffset(mOffset).toDate();
            f.toDate = periodWithOffset(mOffset + 1).toDate();

            // The history title is the group title, or Income/Outcome for the total row at the top
            // level.
            Fragment fragment = new TagHistoryFragment(f, group == null ? getString(mFilter != null && mFilter.type.equals(MoneyObject.Direction.income) ? R.string.income : R.string.outcome) : group.title);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit);
            ft.add(R.id.modal_frame, fragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.screen_report));
        // The sticky event is removed once consumed, so a later onCreate does not apply the same
        // filter and offset again.
        Event event = DalreTra.getEventBus().getStickyEvent(Event.class);
        if (event != null) {
            DalreTra.getEventBus().removeStickyEvent(Event.class);
            mFilter = event.filter;
            mShowPieChart = event.showPieChart;
            if (mReport != null) {
                mReport.filter = event.filter;
            }
            // setOffsetOnly changes the offsets without touching pagers, because no chart views
            // exist yet.
            setOffsetOnly(event.offset);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.list_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tag_report_fragment, container, false);
        VerticalViewPager viewPager = (VerticalViewPager)view.findViewById(R.id.vertical_view_pager);
        // Two pages: page 0 is the bubble chart with period arrows and page 1 is the list. Each
        // view is created once, cached in a field and reattached when the pager instantiates the
        // page again.
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                if (position == 0) {
                    if (mBubbleChartContainer == null) {
                        mBubbleChartContainer = ZenUtils.inflateLayout(R.layout.report_list_item_bubble_chart, container);
                        mBubbleChartViewPagerAdapter.setViewPager((ViewPager)mBubbleChartContainer.findViewById(R.id.view_pager));
                        mPeriodLabel = (TextView)mBubbleChartContainer.findViewById(R.id.period_label);
                        mPeriodLabel.setText(getPeriodTitle(periodWithOffset(mOffset)));
                        mBubbleChartContainer.findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The arrows step one period through setOffset, which moves the
                                // pie pager and triggers the shared rotation.
                                setOffset(mOffset - 1);
                            }
                        });
                        mBubbleChartContainer.findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setOffset(mOffset + 1);
                            }
                        });
                    }
                    view = mBubbleChartContainer;
                } else {
                    if (mListView == null) {
                        mListView = new ListView(container.getContext());
                        mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        mListView.setFadingEdgeLength(0);
                        mListView.setDivider(null);
                        mListView.setDividerHeight(0);
                        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                        mListView.setScrollingCacheEnabled(false);
                        mListView.setAdapter(mListViewAdapter);
                        mListView.setOnItemClickListener(mListViewAdapter);
                    }
                    view = mListView;
                }
                // An Android view can have only one parent, so a cached view still attached
                // elsewhere is detached before it is added here.
                if (view.getParent() != container) {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                    container.addView(view);
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View)object);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }
        });
        // Opening the list page is done once per event and the flag is then cleared.
        if (mShowPieChart) {
            mShowPieChart = false;
            viewPager.setCurrentItem(1);
        }
        return view;
    }

    @Override
    public String getScreenName() {
        return "Отчеты";
    }

    @Override
    public boolean onBackPressed() {
        // Back pops one drill level, to the parent group or to the top. Only at the top level does
        // the fragment's default back handling run.
        if (mTag != null) {
            if (mTag.parent != null) {
                setTag(mTag.parent);
            } else {
                setTag(null);
            }
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected Integer getFilterSource() {
        return TransactionFilter.SOURCE_TAG_REPORT;
    }

    @Override
    protected int getFilterFragmentOptions() {
        return FilterFragment.OPTION_TYPE | FilterFragment.OPTION_ACCOUNT | FilterFragment.OPTION_TAG | FilterFragment.OPTION_PAYEE;
    }

    @Override
    protected void updateData(boolean rewriteData) {
        // Queues a LoadTask that snapshots the current filter and offsets.
        addTask(new LoadTask(rewriteData));
    }

    @Override
    protected void onFilterChanged() {
        // A different grouping period class, or a different custom period under CustomPeriod
        // grouping, resets the view to offset 0. The old values are updated afterwards, and the
        // tag is always cleared on a filter change.
        if (mFilter != null && mFilter.groupPeriod != null) {
            if (mFilter.groupPeriod != mOldPeriod) {
                setOffset(0);
            } else if (mFilter.groupPeriod == CustomPeriod.class && mFilter.customPeriod != null && !mFilter.customPeriod.equals(mOldCustomPeriod)) {
                setOffset(0);
            }
            mOldPeriod = mFilter.groupPeriod;
            mOldCustomPeriod = mFilter.customPeriod;
        }
        setTag(null);
        super.onFilterChanged();
    }

    /**
     * Uses the report's grouping period first, then the filter's. A null or unknown class falls
     * through to Year.
     */
    protected <P extends Period> P periodWithOffset(int offset) {
        return periodWithOffset(null, offset);
    }

    @Nullable
    protected <P extends Period> P periodWithOffset(Class<P> period, int offset) {
        if (period == null && mReport != null && mReport.filter != null) {
            period = (Class<P>)mReport.filter.groupPeriod;
        }
        if (period == null && mFilter != null) {
            period = (Class<P>)mFilter.groupPeriod;
        }

        Period p;
        if (period == Week.class) {
            p = mWeek.periodWithOffset(offset);
        } else if (period == Month.class) {
            p = mMonth.periodWithOffset(offset);
        } else if (period == CustomPeriod.class) {
            // Without a filter custom period, a zero-length CustomPeriod at the current time is
            // returned, so callers always receive a non-null period.
            p = mFilter != null && mFilter.customPeriod != null ? mFilter.customPeriod.periodWithOffset(offset) : new CustomPeriod(new Date(), new Date());
        } else {
            p = mYear.periodWithOffset(offset);
        }
        return (P)p;
    }

    /**
     * Puts the target offset into a neighbour slot, reloading that slot if it showed a different
     * offset, then jumps the pie pager there without animation, and the rotation commits it. For
     * example, with mOffset 0 and target -3, mPrevOffset becomes -3, slot 0 reloads, the pager
     * moves to 0 and the rotation calls setOffsetOnly(-3).
     */
    private void setOffset(int offset) {
        if (offset == mOffset) return;

        if (offset < mOffset) {
            if (mPrevOffset != offset) {
                mPrevOffset = offset;
                updateChartsAtIndex(0);
            }
            mPrevOffset = offset;
            mNextOffset = mOffset + 1;
            mPieChartViewPagerAdapter.setCurrentItem(0, false);
        } else {
            if (mNextOffset != offset) {
                mNextOffset = offset;
                updateChartsAtIndex(2);
            }
            mPrevOffset = mOffset - 1;
            mNextOffset = offset;
            mPieChartViewPagerAdapter.setCurrentItem(2, false);
        }
    }

    /**
     * Sets the three offsets and keeps the current bar visible. With 7 bars: offset 2 gives
     * mFirstBarOffset -4 (current at the right end), offset -2 (≥ -3) keeps -6, and offset -5
     * gives -5 - 3 = -8 (current near the middle). The unary minus applies before the integer
     * division.
     */
    private void setOffsetOnly(int offset) {
        mOffset = offset;
        mPrevOffset = offset - 1;
        mNextOffset = offset + 1;
        if (offset > 0) {
            mFirstBarOffset = offset - (mNumberOfPeriods - 1);
        } else if (offset >= -(mNumberOfPeriods - 1) / 2) {
            mFirstBarOffset = -(mNumberOfPeriods - 1);
        } else {
            mFirstBarOffset = offset - (mNumberOfPeriods - 1) / 2;
        }
    }

    /**
     * A report with a period, or a non-null group read from the report, is a single-period
     * subreport. It is stored in mReport, and only the slot showing its offset is reloaded. A root
     * report whose group is null either replaces mReport or is merged into it with each period
     * recursed, and then the bar chart reloads.
     */
    private void mergeReport(Report report, Period period, TransactionFilter filter, boolean overwrite) {
        if (report != null || period != null) {
            if (period == null) {
                period = (Period)report.getGroup();
            }
            if (period != null) {
                int offset;
                if (period.getClass() == Month.class) {
                    // The offset is measured against the same anchors periodWithOffset uses, so it
                    // can be compared directly with mOffset, mPrevOffset and mNextOffset.
                    offset = ((Month)period).offsetFromPeriod(mMonth);
                } else if (period.getClass() == Week.class) {
                    offset = ((Week)period).offsetFromPeriod(mWeek);
                } else if (period.getClass() == CustomPeriod.class) {
                    offset = ((CustomPeriod)period).offsetFromPeriod(mFilter.customPeriod);
                } else {
                    offset = ((Year)period).offsetFromPeriod(mYear);
                }

                if (mReport == null) {
                    // The first single-period merge creates an empty root with autolimit 0 to hold
                    // the subreports.
                    mReport = new Report(filter, 0);
                } else if (mReport.filter != null) {
                    mReport.filter.groupPeriod = filter.groupPeriod;
                }
                Report subreport = mReport.put(period, report);
                // Reloads are skipped when put returns the very object just stored. Offsets
                // outside the three slots only update mReport.
                if (subreport == null || report != subreport) {
                    if (offset == mOffset) {
                        updateChartsAtIndex(1);
                        updateChartInfoView();
                    } else if (offset == mNextOffset) {
                        updateChartsAtIndex(2);
                    } else if (offset == mPrevOffset) {
                        updateChartsAtIndex(0);
                    }
                }
            } else {
                // With overwrite, such as a reload after a filter change, the new root replaces
                // mReport entirely, dropping periods that are no longer valid.
                if (overwrite || mReport == null) {
                    mReport = report;
                } else {
                    mReport.mergeReport(report);
                    for (Object completedPeriod : report.getGroups()) {
                        mergeReport((Report)report.get(completedPeriod), (Period)completedPeriod, filter, false);
                    }
                }
                if (mBarChart != null) {
                    mBarChart.reloadData(true);
                }
            }
        }
    }

    /**
     * The middle slot reloads with true and the side slots with false, matching how layoutView
     * first loads them.
     */
    private void updateChartsAtIndex(int index) {
        if (mPieCharts[index] != null) {
            mPieCharts[index].reloadData(index == 1);
        }
        if (mBubbleCharts[index] != null) {
            mBubbleCharts[index].reloadData(index == 1);
        }
    }

    private String getPeriodTitle(Period period) {
        String title;
        if (period == null) {
            title = "";
        } else if (period.getClass() == Month.class) {
            Month month = (Month)period;
            // Keeps the last two digits of the year, padded, so a year value ending in 07 gives "
            // '07".
            int year = month.year - month.year / 100 * 100;
            title = ZenUtils.capitalize(ZenUtils.getMonthFullTitle(month.month - 1)) + " '" + (year < 10 ? "0" : "") + String.valueOf(year);
        } else if (period.getClass() == Week.class) {
            Week week = (Week)period;
            // A week title runs from its start day to the start day of the following week.
            Week nextWeek = week.periodWithOffset(1);
            title = week.day + " " + ZenUtils.getMonthShortTitle(week.month - 1) + " — " + nextWeek.day + " " + ZenUtils.getMonthShortTitle(nextWeek.month - 1);
        } else if (period.getClass() == Year.class) {
            title = String.valueOf(period.year);
        } else if (period.getClass() == CustomPeriod.class) {
            CustomPeriod customPeriod = (CustomPeriod)period;

            Calendar fromDate = Calendar.getInstance();
            fromDate.setTime(customPeriod.getFromDate());
            Calendar tillDate = Calendar.getInstance();
            tillDate.setTime(customPeriod.getTillDate());

            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = getResources().getConfiguration().locale;
            }

            String fromMonthTitle = ZenUtils.getMonthShortTitle(fromDate.get(Calendar.MONTH));
            String tillMonthTitle = ZenUtils.getMonthShortTitle(tillDate.get(Calendar.MONTH));
            // Within one month the title is "from—till month", otherwise "from month—till month".
            // Only the month fields are compared, not the years. Digits are formatted in the UI
            // locale.
            title = fromDate.get(Calendar.MONTH) == tillDate.get(Calendar.MONTH) ? String.format(locale, "%d—%d %s", fromDate.get(Calendar.DAY_OF_MONTH), tillDate.get(Calendar.DAY_OF_MONTH), tillMonthTitle) : String.format(locale, "%d %s—%d %s", fromDate.get(Calendar.DAY_OF_MONTH), fromMonthTitle, tillDate.get(Calendar.DAY_OF_MONTH), tillMonthTitle);
        } else {
            title = "";
        }
        return title;
    }

    private void setTag(@Nullable Group tag) {
        // Selecting the group already selected, with the same parent, clears the selection and
        // acts as a toggle. Then the list, the bar chart and all three chart slots (middle first)
        // reload.
        mTag = ZenUtils.objectEqual(tag, mTag) && ZenUtils.objectEqual(tag == null ? null : tag.parent, mTag == null ? null : mTag.parent) ? null : tag;
        updateChartInfoView();
        if (mBarChart != null) {
            mBarChart.reloadData(true);
        }
        for (int i : new int[]{1, 0, 2}) {
            updateChartsAtIndex(i);
        }
    }

    /**
     * Posted as a sticky event before this fragment is created, carrying the filter, the start
     * offset and whether to open the list page.
     */
    public static class Event extends ru.dalretra.android.fragments.ZenFragment.Event {
        public TransactionFilter filter;
        public int offset;
        public boolean showPieChart;
    }

    /**
     * A three-page pager where page 1 is always the current period. When a swipe settles on page 0
     * or 2, the charts of both adapters are rotated, the pager returns to page 1 and the offsets
     * shift by one, which gives unbounded paging with three charts.
     */
    class ChartViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private ViewPager mViewPager;
        /**
         * One FrameLayout per page stays with its page while the charts move between these
         * containers during rotation.
         */
        private FrameLayout[] mContainers = new FrameLayout[3];
        private Chart[] mCharts;
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        public ChartViewPagerAdapter(Chart[] charts) {
            mCharts = charts;
        }

        public void setViewPager(ViewPager viewPager) {
            mViewPager = viewPager;
            mViewPager.setAdapter(this);
            // Starts on the middle page so a swipe either way is possible.
            mViewPager.setCurrentItem(1, false);
            mViewPager.addOnPageChangeListener(this);
        }

        public void setCurrentItem(int position, boolean smoothly) {
            if (mViewPager != null) {
                int currentItem = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(position, smoothly);
                // When the page does not change, or the jump is not animated, the idle handler is
                // called directly so rotation and offset update happen at once.
                if (currentItem == position || !smoothly) {
                    onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
                }
            }
        }

        /**
         * Lazily creates the slot's chart (the middle one loads with true, the sides with false),
         * then makes the slot's container hold exactly that chart by removing other children and
         * moving the chart in from a previous container.
         */
        private View layoutView(ViewGroup container, int position) {
            View view;
            if (position == 0) {
                if (mCharts[0] == null) {
                    mCharts[0] = getViewPagerItem(mViewPager);
                    mCharts[0].reloadData(false);
                }
                view = (View)mCharts[0];
            } else if (position == 1) {
                if (mCharts[1] == null) {
                    mCharts[1] = getViewPagerItem(mViewPager);
                    mCharts[1].reloadData(true);
                }
                view = (View)mCharts[1];
            } else {
                if (mCharts[2] == null) {
                    mCharts[2] = getViewPagerItem(mViewPager);
                    mCharts[2].reloadData(false);
                }
                view = (View)mCharts[2];
            }

            FrameLayout returnedView = mContainers[position];
            if (returnedView == null) {
                returnedView = new FrameLayout(container.getContext());
                mContainers[position] = returnedView;
            } else if (view != null) {
                int childrenCount = returnedView.getChildCount();
                int i = 0;
                // i stays on the next unchecked child, because removing a child shifts the rest
                // left. For example, children [A, chart, B] lose A, keep the chart (i becomes 1)
                // and lose B.
                while (childrenCount > 0) {
                    View child = returnedView.getChildAt(i);
                    if (child == view) {
                        i += 1;
                    } else {
                        returnedView.removeView(child);
                    }
                    childrenCount -= 1;
                }
            }
            if (view != null) {
                if (view.getParent() != null && view.getParent() != returnedView) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
                if (view.getParent() == null) {
                    returnedView.addView(view);
                }
            }
            return returnedView;
        }

        private void layoutViews() {
            if (mViewPager != null) {
                for (int position = 0; position < getCount(); position++) {
                    layoutView(mViewPager, position);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // On idle away from page 1, rotates every adapter's charts. For page 0, the old
            // previous chart becomes current, the old next chart moves to slot 0 and the old
            // current chart moves to slot 2. The offsets then shift, and only the slot that
            // received a stale chart is reloaded.
            mScrollState = state;
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mViewPager.removeCallbacks(mIdleStateCallback);
                if (!mSelfCalled) {
                    int position = mViewPager.getCurrentItem();
                    if (position != 1) {
                        // Guards the setCurrentItem(1) below, since that call can report a state
                        // change back into this method.
                        mSelfCalled = true;
                        for (ChartViewPagerAdapter adapter : mChartViewPagerAdapters) {
                            Chart temp = adapter.mCharts[1];
                            if (position == 0) {
                                adapter.mCharts[1] = adapter.mCharts[0];
                                adapter.mCharts[0] = adapter.mCharts[2];
                                adapter.mCharts[2] = temp;
                            } else if (position == 2) {
                                adapter.mCharts[1] = adapter.mCharts[2];
                                adapter.mCharts[2] = adapter.mCharts[0];
                                adapter.mCharts[0] = temp;
                            }
                            adapter.layoutViews();
                        }
                        mViewPager.setCurrentItem(1, false);
                        mSelfCalled = false;

                        // For example, offsets -1/0/1 after a swipe to page 0 become -2/-1/0. Slot
                        // 0 holds the chart that showed 1 and is reloaded for -2, while slot 2
                        // already shows 0.
                        if (position == 0) {
                            setOffsetOnly(mPrevOffset);
                            updateChartsAtIndex(0);
                        } else {
                            setOffsetOnly(mNextOffset);
                            updateChartsAtIndex(2);
                        }
                        updateChartInfoView();

                        if (mBarChart != null) {
                            mBarChart.reloadData(true);
                        }
                        // Fetches data around the new offset, and the results arrive later through
                        // mergeReport.
                        updateData(false);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Marks the pager as settling and schedules a fallback that runs the idle handling if
            // no idle state has been reported within 700 ms.
            mScrollState = ViewPager.SCROLL_STATE_SETTLING;
            mViewPager.removeCallbacks(mIdleStateCallback);
            mViewPager.postDelayed(mIdleStateCallback, 700);
        }

        private final Runnable mIdleStateCallback = () -> {
            if (mScrollState != ViewPager.SCROLL_STATE_IDLE) {
                onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
            }
        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = layoutView(container, position);
            if (view.getParent() != container) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    /**
     * Snapshots the filter, offset and first bar offset when queued, so one run works on
     * consistent values even if the user navigates meanwhile. These fields hide the outer ones
     * inside run.
     */
    class LoadTask extends ReportFragment.LoadTask {
        private final int mOffset;
        private final int mFirstBarOffset;

        public LoadTask(boolean reload) {
            super();
            mReload = reload;
            mFilter = TagReportFragment.this.mFilter;
            mOffset = TagReportFragment.this.mOffset;
            mFirstBarOffset = TagReportFragment.this.mFirstBarOffset;
        }

        @Override
        public void run() {
            // The period class comes from the snapshot filter, not from mReport, so a new grouping
            // is used right away.
            Period currentPeriod = periodWithOffset(mFilter.groupPeriod, mOffset);
            String tagsPredicate = ZenUtils.joinPredicates(true, TransactionFilter.getPredicateToIncludeTags(mFilter), TransactionFilter.getPredicateToExcludeTags(mFilter));
            String payeePredicate = ZenUtils.joinPredicates(true, TransactionFilter.getPredicateToIncludedPayees(mFilter), TransactionFilter.getPredicateToExcludedPayees(mFilter));

            String accountsPredicate = ZenUtils.joinUids(mFilter.accounts);
            // The earliest transaction date under this predicate sets how much history the auto
            // limit can use.
            Date minDate = Transaction.getMinDate("incomeAccount = outcomeAccount AND (incomeAccount IN " + accountsPredicate + " OR outcomeAccount IN " + accountsPredicate + ")");

            // The number of periods between the anchor and minDate's period, as offsetFromPeriod
            // measures it, is capped at 5 for weeks, 3 for months and 7 otherwise. For example, a
            // count of 10 under Month grouping gives 3. A negative count or no date gives 1.
            int autolimitSize;
            if (minDate != null) {
                if (mFilter.groupPeriod == Week.class) {
                    autolimitSize = Math.min(mWeek.offsetFromPeriod(new Week(minDate)), 5);
                } else if (mFilter.groupPeriod == Month.class) {
                    autolimitSize = Math.min(mMonth.offsetFromPeriod(new Month(minDate)), 3);
                } else if (mFilter.groupPeriod == CustomPeriod.class) {
                    autolimitSize = Math.min(mFilter.customPeriod.offsetFromPeriod(new CustomPeriod(minDate, minDate)), 7);
                } else {
                    autolimitSize = Math.min(mYear.offsetFromPeriod(new Year(minDate)), 7);
                }
                if (autolimitSize < 0) {
                    autolimitSize = 1;
                }
            } else {
                autolimitSize = 1;
            }
            Report report = new Report(mFilter, autolimitSize);

            // Stage one covers the current period and autolimitSize earlier ones. With
            // autolimitSize 3 that is relative offsets 0, -1, -2 and -3.
            ArrayList<Period> chartPeriods = new ArrayList<>();
            for (int i = 0; i < autolimitSize + 1; i++) {
                chartPeriods.add(currentPeriod.periodWithOffset(-i));
            }
            report.fetchData(ZenUtils.joinPredicates(true, tagsPredicate, payeePredicate, TransactionFilter.getPredicateForPeriods(chartPeriods)));

            if (mFilter.groupPeriod == Month.class) {
                report.fetchBudget(TransactionFilter.getPredicateForPeriods(currentPeriod));
                // Budgets and auto limits are computed only for Month grouping, which matches the
                // budget check in the list rows.
                report.calculateAutoLimit(currentPeriod, null);
            }
            Report currentSubreport = report.get(currentPeriod);
            if (currentSubreport != null) {
                currentSubreport.calculateItems();
            }
            // The current period is posted first so the visible chart fills before the neighbours
            // load.
            DalreTra.runOnMainThread(() -> mergeReport(currentSubreport, currentPeriod, mFilter, mReload));
            if (!isCancelled()) {
                Period prevPeriod = currentPeriod.periodWithOffset(-1);
                Period nextPeriod = currentPeriod.periodWithOffset(1);
                // Stage two fetches the span from autolimitSize periods before the previous period
                // up to the next period, giving both neighbours enough history for their auto
                // limits.
                report.fetchData(ZenUtils.joinPredicates(true, tagsPredicate, payeePredicate, TransactionFilter.getPredicateForPeriods(prevPeriod.periodWithOffset(-autolimitSize), nextPeriod)));
                if (mFilter.groupPeriod == Month.class) {
                    report.fetchBudget(TransactionFilter.getPredicateForPeriods(prevPeriod, nextPeriod));
                    report.calculateAutoLimit(prevPeriod, null);
                    report.calculateAutoLimit(nextPeriod, null);
                }
                Report prevSubreport = report.get(prevPeriod);
                Report nextSubreport = report.get(nextPeriod);
                if (prevSubreport != null) {
                    prevSubreport.calculateItems();
                }
                if (nextSubreport != null) {
                    nextSubreport.calculateItems();
                }
                DalreTra.runOnMainThread(() -> {
                    mergeReport(prevSubreport, prevPeriod, mFilter, mReload);
                    mergeReport(nextSubreport, nextPeriod, mFilter, mReload);
                });
                if (!isCancelled()) {
                    // Stage three covers the bar range plus autolimitSize earlier periods.
                    // autolimitPeriods are those not fetched by the earlier stages, and
                    // currentChartPeriods are bars other than the current period and its
                    // neighbours. For example, with 7 bars, first offset -6, offset 0 and
                    // autolimitSize 3: i runs from -9 to 0, autolimitPeriods are -9 to -5, and
                    // currentChartPeriods are -6 to -2.
                    ArrayList<Period> autolimitPeriods = new ArrayList<>();
                    ArrayList<Period> currentChartPeriods = new ArrayList<>();
                    for (int i = mFirstBarOffset - autolimitSize; i < mFirstBarOffset + mNumberOfPeriods; i++) {
                        Period period = periodWithOffset(mFilter.groupPeriod, i);
                        if (i > mOffset + 1 || i < mOffset - autolimitSize - 1) {
                            autolimitPeriods.add(period);
                        }
                        if (Math.abs(i - mOffset) > 1 && i >= mFirstBarOffset) {
                            currentChartPeriods.add(period);
                        }
                    }
                    report.fetchData(ZenUtils.joinPredicates(true, tagsPredicate, payeePredicate, TransactionFilter.getPredicateForPeriods(autolimitPeriods)));
                    if (mFilter.groupPeriod == Month.class) {
                        report.fetchBudget(TransactionFilter.getPredicateForPeriods(currentChartPeriods));
                    }
                    if (!isCancelled()) {
                        if (mFilter.groupPeriod == Month.class) {
                            for (Period period : currentChartPeriods) {
                                report.calculateAutoLimit(period, null);
                            }
                        }
                        // Computes items for every remaining subreport, skipping the three already
                        // computed, and checks for cancellation after each one so a stale task
                        // stops early.
                        for (Object subperiod : report.getGroups()) {
                            Period period = (Period)subperiod;
                            Report subreport = report.get(period);
                            if (subreport != null) {
                                if (!(subreport == currentSubreport || subreport == prevSubreport || subreport == nextSubreport)) {
                                    subreport.calculateItems();
                                }
                                if (isCancelled()) {
                                    return;
                                }
                            }
                        }
                        // The full multi-period report is merged with a null period, which takes
                        // mergeReport's root path and reloads the bar chart.
                        DalreTra.runOnMainThread(() -> mergeReport(report, null, mFilter, mReload));
                    }
                }
            }
        }
    }
}
