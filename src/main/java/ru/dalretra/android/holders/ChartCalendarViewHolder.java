/*
 * Shows a four-week chart of daily income and outcome that starts two weeks before the first day
 * of the current week. reloadData calls fetchData, which runs one raw SQL query over transactions
 * and planned reminder markers and sums them into 28 DayReport entries. It then maps each entry
 * through Mapper to a chart item with a stepped log-scale bar height, splits the items into four
 * lists of seven, and gives one list to each WeekOutcomeChart. Chart taps and the arrow buttons
 * share mData, mItemsData and mSelectedItemGlobalIndex and go through selectItem, which fills the
 * day detail panels. Selection does nothing until reloadData has stored the mapped items.
 */
package ru.dalretra.android.holders;

import android.database.Cursor;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.TimelineFragment;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.tableobjects.User;
import ru.dalretra.android.widget.HorizontalPointerView;
import ru.dalretra.android.widget.WeekOutcomeChart;
import ru.dalretra.android.widget.WeekOutcomeChart.ItemData;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import static ru.dalretra.android.support.ZenDate.format;
import static ru.dalretra.android.support.ZenUtils.getFormattedSum;
import static ru.dalretra.android.support.ZenUtils.getString;
import static ru.dalretra.android.support.ZenUtils.inflateLayout;
import static ru.dalretra.android.support.ZenUtils.notNull;
import static ru.dalretra.android.tableobjects.ObjectTable.readCursor;

public class ChartCalendarViewHolder extends RecyclerViewHolder {

    /**
     * Charts for weeks 0 to 3, oldest first; the chart at position i shows reports 7*i to 7*i+6.
     */
    private final WeekOutcomeChart[] mWeekOutcomeChart = new WeekOutcomeChart[4];
    private final TextView mDateMiddle;
    private final TextView mOutcomeMiddle;
    private final TextView mIncomeMiddle;
    private final HorizontalPointerView mPointerMiddle;

    private final TextView mDateBottom;
    private final TextView mOutcomeBottom;
    private final TextView mIncomeBottom;
    private final HorizontalPointerView mPointerBottom;
    private final View mDetailLayoutMiddle;
    private final View mDetailLayoutBottom;
    private final View mBlankSpace;

    /**
     * Four lists of seven mapped items, in the same order as mData.reports; stays null until the
     * first successful reloadData.
     */
    private List<List<ItemData>> mItemsData;

    private Data mData;
    /**
     * Index into mData.reports (0..27) of the selected day, or -1 when no day is selected.
     */
    private int mSelectedItemGlobalIndex = -1;

    public ChartCalendarViewHolder(ViewGroup parent, @IdRes int root) {
        super(parent);
        // The widget is inflated into the child of parent with id root, not into parent itself.
        ViewGroup container = (ViewGroup) parent.findViewById(root);
        container.addView(inflateLayout(R.layout.widget_chart_calendar, container));

        ((TextView) itemView.findViewById(R.id.title_label)).setText(getTitle());

        mWeekOutcomeChart[0] = (WeekOutcomeChart) itemView.findViewById(R.id.week_chart_0);
        mWeekOutcomeChart[1] = (WeekOutcomeChart) itemView.findViewById(R.id.week_chart_1);
        mWeekOutcomeChart[2] = (WeekOutcomeChart) itemView.findViewById(R.id.week_chart_2);
        mWeekOutcomeChart[3] = (WeekOutcomeChart) itemView.findViewById(R.id.week_chart_3);

        mDateMiddle = (TextView) itemView.findViewById(R.id.date);
        mOutcomeMiddle = (TextView) itemView.findViewById(R.id.day_outcome);
        mIncomeMiddle = (TextView) itemView.findViewById(R.id.day_income);
        mPointerMiddle = (HorizontalPointerView) itemView.findViewById(R.id.pointer);

        mDateBottom = (TextView) itemView.findViewById(R.id.date_1);
        mOutcomeBottom = (TextView) itemView.findViewById(R.id.day_outcome_1);
        mIncomeBottom = (TextView) itemView.findViewById(R.id.day_income_1);
        mPointerBottom = (HorizontalPointerView) itemView.findViewById(R.id.pointer_1);

        mDetailLayoutMiddle = itemView.findViewById(R.id.detail_layout);
        mDetailLayoutBottom = itemView.findViewById(R.id.detail_layout_1);
        mBlankSpace = itemView.findViewById(R.id.blank_space);

        // Before any day is selected, only the bottom detail panel is shown.
        mDetailLayoutMiddle.setVisibility(View.GONE);
        mDetailLayoutBottom.setVisibility(View.VISIBLE);

        View.OnClickListener arrowListener = view -> {
            // Only the two left arrow ids go back a day; any other view with this listener moves
            // forward a day.
            if (view.getId() == R.id.left_middle || view.getId() == R.id.left_bottom) {
                selectLeftDate();
            } else {
                selectRightDate();
            }
        };

        itemView.findViewById(R.id.left_middle).setOnClickListener(arrowListener);
        itemView.findViewById(R.id.left_bottom).setOnClickListener(arrowListener);

        itemView.findViewById(R.id.right_bottom).setOnClickListener(arrowListener);
        itemView.findViewById(R.id.right_middle).setOnClickListener(arrowListener);

        // клик в кнопку "К операциям" - фильтруем по дню и переходим на таймлайн
        View.OnClickListener toOperationsButtonListener = view -> {
            // Does nothing until data is loaded and a day is selected, because the date comes from
            // the selected report.
            if (mData != null && mSelectedItemGlobalIndex >= 0) {
                MainActivity activity = (MainActivity) DalreTra.getCurrentActivity();
                activity.selectMenuItem(TimelineFragment.class, o -> {
                    // This runs after the timeline screen is selected and reads the selection at
                    // that moment.
                    Date date = mData.reports[mSelectedItemGlobalIndex].calendar.getTime();

                    TimelineFragment.Event event = new TimelineFragment.Event();
                    event.tag = "ru.dalretra.android.DashboardFragment";
                    event.filter = new TransactionFilter();
                    event.filter.accounts = Profile.getUserDefaultAccountsSet();
                    event.filter.type = MoneyObject.Direction.any;
                    event.filter.fromDate = date;
                    // The filter covers one day, from the selected day to the next day, for the
                    // default accounts, in any direction, including future transactions.
                    event.filter.toDate = ZenDate.getDayWithOffset(date, 1);
                    event.filter.showFutureTransactions = true;
                    event.post();
                });
            }
        };
        itemView.findViewById(R.id.to_operations).setOnClickListener(toOperationsButtonListener);
        itemView.findViewById(R.id.to_operations_1).setOnClickListener(toOperationsButtonListener);


        // index is the day inside the tapped week (0..6); the view id gives the week.
        WeekOutcomeChart.OnItemClickListener listener = (view, index) -> {
            int chartIndex;
            switch (view.getId()) {
                case R.id.week_chart_0:
                    chartIndex = 0;
                    break;
                case R.id.week_chart_1:
                    chartIndex = 1;
                    break;
                case R.id.week_chart_2:
                    chartIndex = 2;
                    break;
                case R.id.week_chart_3:
                    chartIndex = 3;
                    break;
                default:
                    throw new UnsupportedOperationException("Illegal view id");
            }
            selectItem(chartIndex, index);
        };

        // Every chart reports to the same listener, so both detail pointers follow the x offset
        // from whichever chart last reported.
        WeekOutcomeChart.OnAbsoluteXOffsetChangedListener onAbsoluteXOffsetChangedListener = absoluteXOffset -> {
            mPointerBottom.setXPosition(absoluteXOffset);
            mPointerMiddle.setXPosition(absoluteXOffset);
        };

        mWeekOutcomeChart[0].setOnItemClickListener(listener);
        mWeekOutcomeChart[1].setOnItemClickListener(listener);
        mWeekOutcomeChart[2].setOnItemClickListener(listener);
        mWeekOutcomeChart[3].setOnItemClickListener(listener);

        mWeekOutcomeChart[0].setOnAbsolutePositionChangedListener(onAbsoluteXOffsetChangedListener);
        mWeekOutcomeChart[1].setOnAbsolutePositionChangedListener(onAbsoluteXOffsetChangedListener);
        mWeekOutcomeChart[2].setOnAbsolutePositionChangedListener(onAbsoluteXOffsetChangedListener);
        mWeekOutcomeChart[3].setOnAbsolutePositionChangedListener(onAbsoluteXOffsetChangedListener);
    }

    // выбор дня графика
    private void selectItem(int chartIndex, int index) {
        if (mItemsData == null) return;
        // Weeks 0 and 1 show the middle detail panel and the blank space, and weeks 2 and 3 show
        // the bottom panel instead. Only one panel is visible at a time, and both hold the same
        // texts.
        mDetailLayoutMiddle.setVisibility(chartIndex < 2 ? View.VISIBLE : View.GONE);
        mDetailLayoutBottom.setVisibility(chartIndex < 2 ? View.GONE : View.VISIBLE);

        mBlankSpace.setVisibility(chartIndex < 2 ? View.VISIBLE : View.GONE);

        // All flags are cleared first, so exactly one item in the four weeks stays selected.
        for (List<ItemData> data : mItemsData) {
            for (WeekOutcomeChart.ItemData datum : data) {
                datum.selected = false;
            }
        }
        mItemsData.get(chartIndex).get(index).selected = true;
        // The global index joins week and day; for example, week 2, day 3 gives 2*7+3 = 17.
        mSelectedItemGlobalIndex = chartIndex * 7 + index;

        // mData is set before mItemsData in reloadData, so it exists once the null check above
        // passes.
        DayReport report = mData.reports[mSelectedItemGlobalIndex];

        mDateMiddle.setText(ZenDate.format(report.calendar.getTime(), "_d_ _Mi_"));
        mDateBottom.setText(ZenDate.format(report.calendar.getTime(), "_d_ _Mi_"));

        User user = Profile.getUser();
        // Without a user there is no instrument for formatting, so the dates are updated but the
        // sums are not.
        if (user == null) return;

        Instrument instrument = user.getInstrument();
        String outcomeString = String.format("%s%s",
                getString(R.string.minus),
                getFormattedSum(report.totalOutcome, BigDecimal.ZERO, instrument));
        // Outcome is shown with the minus string and income with a plus, each formatted in the
        // user's instrument.
        String incomeString = String.format("+%s", getFormattedSum(report.totalIncome, BigDecimal.ZERO, instrument));

        mOutcomeMiddle.setText(outcomeString);
        mIncomeMiddle.setText(incomeString);

        mOutcomeBottom.setText(outcomeString);
        mIncomeBottom.setText(incomeString);

        // The charts are redrawn so that they show the new selected flags.
        mWeekOutcomeChart[0].invalidate();
        mWeekOutcomeChart[1].invalidate();
        mWeekOutcomeChart[2].invalidate();
        mWeekOutcomeChart[3].invalidate();
    }

    private void selectIndex(int globalIndex) {
        // This splits the global index back into week and day; for example, 17 gives 17/7 = 2 and
        // 17 - 14 = 3.
        int chartIndex = globalIndex / 7;
        int index = globalIndex - chartIndex * 7;
        selectItem(chartIndex, index);
    }

    private void selectLeftDate() {
        // Stops at the first day; with no selection (-1) nothing happens.
        if (mSelectedItemGlobalIndex > 0) {
            selectIndex(mSelectedItemGlobalIndex - 1);
        }
    }

    private void selectRightDate() {
        // Stops at the last day, index 27; with no selection (-1) this check passes, so the first
        // day, index 0, is selected.
        if (mSelectedItemGlobalIndex < 7 * 4 - 1) {
            selectIndex(mSelectedItemGlobalIndex + 1);
        }
    }

    // загрузка данных
    public void reloadData() {
        // fetchData runs on the calling thread; on failure it returns null and the data shown
        // before stays as it is.
        Data fetched = fetchData();

        if (fetched != null) {
            mData = fetched;
            Mapper mapper = new Mapper(mData.maxOutcome);
            // This flow keeps the array order. observeOn is placed before map, so the mapping runs
            // on the main thread. window(7) and toList then turn the 28 items into four lists of
            // seven.
            Observable.from(mData.reports)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(mapper)
                    .window(7)
                    .flatMap(Observable::toList)
                    .toList()
                    .subscribe(data -> {

                        mItemsData = data;

                        // подсвечиваем текущий день в третьей неделе
                        for (int index = 0; index < 7; ++index) {
                            WeekOutcomeChart.ItemData itemData = data.get(2).get(index);
                            if (itemData.selected) {
                                mSelectedItemGlobalIndex = 14 + index;
                                selectItem(2, index);
                            }
                        }

                        displayData(data);
                    });
        }
    }

    // загрузка данных:
    @Nullable
    private Data fetchData() {
        Data data = null;
        // Reused for each row: getSum fills it, and only indices 0 (income) and 1 (outcome) are
        // read below.
        BigDecimal[] sumRec = new BigDecimal[3];
        User user = Profile.getUser();
        assert user != null;
        Long currency = user.currency;
        TransactionFilter filter = new TransactionFilter();
        Transaction transaction = new Transaction();
        filter.setDefaultAccounts();

        final Date startDate = getStartDate();
        final Date endDate = getEndDate();

        // Each entry gets its own Calendar set to startDate plus its index in days, so index 0 is
        // the start date and 27 is the end date.
        DayReport[] reports = new DayReport[7 * 4];
        for (int index = 0; index < reports.length; index++) {
            DayReport report = new DayReport();
            report.calendar = Calendar.getInstance();
            report.calendar.setTime(startDate);
            report.calendar.add(Calendar.DAY_OF_YEAR, index);
            reports[index] = report;
        }

        Cursor cursor = null;
        try {
            // Both parts of the query use the same inclusive yyyy-MM-dd date bounds and
            // default-account test. The first takes transactions that are not deleted (a null
            // state is kept), and the second adds planned reminder markers. UNION ALL keeps
            // duplicate rows.
            String query = "SELECT income, outcome, incomeAccount, outcomeAccount, date, tag, state"
                    + " FROM 'transaction'"
                    + " WHERE date >= '" + format("_yyyy_-_MM_-_dd_", startDate) + "'"
                    + " AND   date <= '" + format("_yyyy_-_MM_-_dd_", endDate) + "'"
                    + " AND (outcomeAccount IN " + Profile.getUserDefaultAccountsString()
                    + " OR incomeAccount IN " + Profile.getUserDefaultAccountsString() + ")"
                    + " AND (state != 'deleted' OR state IS NULL)"
                    + " UNION ALL"
                    + " SELECT income, outcome, incomeAccount, outcomeAccount, date, tag, state"
                    + " FROM 'reminderMarker'"
                    + " WHERE state == '" + "planned" + "'"
                    + " AND date >= '" + format("_yyyy_-_MM_-_dd_", startDate) + "' "
                    + "AND date <=  '" + format("_yyyy_-_MM_-_dd_", endDate) + "' "
                    + "AND (outcomeAccount IN " + Profile.getUserDefaultAccountsString()
                    + " OR incomeAccount IN " + Profile.getUserDefaultAccountsString() + ") ";

            cursor = WorkWithDataBase.getDb().rawQuery(query, null);

            BigDecimal maxOutcome = BigDecimal.ZERO;

            while (cursor.moveToNext()) {
                transaction.income = notNull(readCursor(BigDecimal.class, cursor, 0), BigDecimal.ZERO);

                transaction.incomeAccount = readCursor(String.class, cursor, 2);

                transaction.outcome = notNull(readCursor(BigDecimal.class, cursor, 1), BigDecimal.ZERO);
                transaction.outcomeAccount = readCursor(String.class, cursor, 3);

                // The date is passed through getDayWithOffset with offset 0, as getStartDate does,
                // so the day interval below is counted between comparable days.
                transaction.date = ZenDate.getDayWithOffset(readCursor(Date.class, cursor, 4), 0);

                transaction.setTags(readCursor(String.class, cursor, 5));

                transaction.state = readCursor(String.class, cursor, 6);

                // Amounts are summed in the user's currency for the default-account filter.
                transaction.getSum(currency, filter, sumRec);

                // The row's day offset from the start date picks its report slot; for example, a
                // row three days after startDate goes to reports[3].
                int index = (int) ZenDate.getIntervalInDays(startDate, transaction.date);
                if (reports[index] == null) reports[index] = new DayReport();

                DayReport report = reports[index];

                // Only reminder-marker rows have the state planned, because the transaction part
                // of the query keeps other states.
                final boolean planned = "planned".equals(transaction.state);

                if (sumRec[0] != null) {
                    report.incomeTransactionsCount++;
                    // Each row with an income sum adds one to the income count, which is later
                    // drawn as the day's points.
                    report.totalIncome = report.totalIncome.add(sumRec[0]);
                    if (planned) {
                        report.plannedIncome = report.plannedIncome.add(sumRec[0]);
                    }
                }
                if (sumRec[1] != null) {
                    if (planned) {
                        report.plannedOutcome = report.plannedOutcome.add(sumRec[1]);
                    }
                    report.totalOutcome = report.totalOutcome.add(sumRec[1]);
                    // This is checked after each addition, so it holds the largest day outcome
                    // total seen so far; it scales every bar.
                    maxOutcome = maxOutcome.max(report.totalOutcome);
                }
            }

            data = new Data(reports, maxOutcome);
        } catch (Exception e) {
            DalreTra.reportException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Turns one day's totals into a chart item; one instance is shared across all 28 days with the
     * period's max outcome.
     */
    private static class Mapper implements Func1<DayReport, WeekOutcomeChart.ItemData> {
        private static final float MINIMAL_PRC = 0.1f;
        private static final float MAX_PRC = 1f;

        private final BigDecimal mMaxOutcome;

        Mapper(BigDecimal maxOutcome) {
            mMaxOutcome = maxOutcome;
        }

        @Override
        public WeekOutcomeChart.ItemData call(DayReport dayReport) {
            WeekOutcomeChart.ItemData itemData = new WeekOutcomeChart.ItemData();
            if (dayReport != null) {
                itemData.setDate(dayReport.calendar);
                itemData.pointCount = dayReport.incomeTransactionsCount;
                // Only the day whose interval to the current time is 0 days starts selected.
                itemData.selected = ZenDate.getIntervalInDays(dayReport.calendar.getTime(), new Date()) == 0;

                // Days with no outcome, or periods with no outcome at all, keep the item's default
                // bar values.
                if (mMaxOutcome.compareTo(BigDecimal.ZERO) > 0 && dayReport.totalOutcome.compareTo(BigDecimal.ZERO) > 0) {
                    // обрабатываем данные, чтобы выглядило более приемлемо в графике
                    itemData.totalChartPrc = getOutcomeInPrc(dayReport.totalOutcome, mMaxOutcome);
                    // The planned share of the day's outcome, rounded to two decimals with
                    // rounding mode 5 (ROUND_HALF_DOWN); for example, 30 planned out of 120 gives
                    // 0.25.
                    itemData.topChartPrc = (dayReport.plannedOutcome.divide(dayReport.totalOutcome, 2, 5)).floatValue();
                }
            }
            return itemData;
        }

        float getOutcomeInPrc(BigDecimal outcome, BigDecimal maxOutcome) {
            float relativePrc;
            if (maxOutcome == null || maxOutcome.equals(BigDecimal.ZERO)) {
                relativePrc = MINIMAL_PRC;
            } else {
                // логарифмическая шкала относительно максимального расхода
                double result =
                        (Math.log(1 + outcome.doubleValue()) / Math.log(1 + maxOutcome.doubleValue()))
                                - Math.log(2 - (Math.log(1 + outcome.doubleValue()) / Math.log(1 + maxOutcome.doubleValue())));
                if (outcome.doubleValue() == 0) {
                    relativePrc = MINIMAL_PRC;
                } else {
                    // At or below 0.1, 0.1 is added; for example, 0.095 becomes 0.195, and -0.388
                    // becomes -0.288.
                    if (result <= MINIMAL_PRC) {
                        result += MINIMAL_PRC;
                    }
                    //Искусственно растягиваем графики и выравниваем по уровням.
                    relativePrc = getPrcLevel((float) result);
                }
            }
            return relativePrc;
        }

        /**
         * Rounds up to the next level in steps of about 0.09 from 0.1 (0.1, 0.19, 0.28, ...),
         * capped at 1. For example, 0.195 becomes 0.28. Any input at or below 0.1 stays 0.1.
         */
        float getPrcLevel(float relativePrc) {
            float modifyPrc = MINIMAL_PRC;
            while (modifyPrc < relativePrc) {
                modifyPrc = modifyPrc + 0.089999996f;
            }
            if (modifyPrc > MAX_PRC) {
                modifyPrc = MAX_PRC;
            }
            if (modifyPrc < 0.089999996f) {
                modifyPrc = MINIMAL_PRC + 0.09f;
            }
            return modifyPrc;
        }
    }

    // обновляем данные на экране
    private void displayData(List<List<WeekOutcomeChart.ItemData>> data) {
        // Each week chart gets its list in order; there must be four lists.
        mWeekOutcomeChart[0].setData(data.get(0));
        mWeekOutcomeChart[1].setData(data.get(1));
        mWeekOutcomeChart[2].setData(data.get(2));
        mWeekOutcomeChart[3].setData(data.get(3));
    }

    public Date getDate() {
        // The period bounds and the title are computed from the current time on each call.
        return new Date();
    }

    private String getTitle() {
        Date startDate = getStartDate();
        Date endDate = getEndDate();
        // For example, the title is the calendar title followed by the first and last day of the
        // 28-day period, each as day and month.
        return String.format("%s: %s — %s",
                getString(R.string.calendar_title),
                format("_d_ _Mj_", startDate),
                format("_d_ _Mj_", endDate));
    }

    // Берем начало текущей недели и откатываем на 2 недели назад
    private Date getStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ZenDate.getFirstDayOfWeek(getDate()));
        calendar.add(Calendar.WEEK_OF_YEAR, -2);
        // The day is passed through getDayWithOffset with offset 0, as fetchData does for row
        // dates, so both use the same kind of day value.
        return ZenDate.getDayWithOffset(calendar.getTime(), 0);
    }

    // Последний день четвертой недели от начальной даты
    private Date getEndDate() {
        // Start plus 27 days is the last of the 28 days covered by reports.
        return ZenDate.getDayWithOffset(getStartDate(), 6 + 7 * 3);
    }

    /**
     * Running totals for one day; the BigDecimal fields start at zero so that add can be called on
     * them at once.
     */
    private class DayReport {
        Calendar calendar;
        BigDecimal totalOutcome = BigDecimal.ZERO;
        BigDecimal plannedOutcome = BigDecimal.ZERO;
        BigDecimal totalIncome = BigDecimal.ZERO;
        BigDecimal plannedIncome = BigDecimal.ZERO;
        int incomeTransactionsCount = 0;
    }

    /**
     * The 28 day reports, with index 0 at the start date, plus the largest day outcome in the
     * period.
     */
    private class Data {
        final DayReport[] reports;
        final BigDecimal maxOutcome;

        Data(DayReport[] reports, BigDecimal maxOutcome) {
            this.reports = reports;
            this.maxOutcome = maxOutcome;
        }
    }
}
