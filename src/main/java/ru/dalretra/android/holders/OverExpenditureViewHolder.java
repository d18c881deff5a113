/*
 * Shows a weekly spending card: the total of the latest week bucket (curr) against the mean of
 * earlier week buckets, with two proportional bars and up to three categories whose spending
 * changed most. reloadData runs fetchData on a background thread. fetchData reads transactions
 * through a raw database query and folds them into per-week and per-tag sums. reloadData then
 * hands the resulting Data to displayData on the main thread, which binds it to views found once
 * in the constructor. Tapping the category list opens TagReportFragment with a weekly outcome
 * filter.
 */
package ru.dalretra.android.holders;

import android.database.Cursor;
import android.support.percent.PercentRelativeLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.TagReportFragment;
import ru.dalretra.android.suggest.TagDynamics;
import ru.dalretra.android.suggest.Week;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.widget.LinearLayout;
import ru.dalretra.android.widget.TextView;

public class OverExpenditureViewHolder extends RecyclerViewHolder {

    private TextView mTextLabel;
    private TextView mCurrLabel;
    private TextView mMeanLabel;
    private View mCurrBarView;
    private View mMeanBarView;
    private View mTagContainerHeader;
    private LinearLayout mTagContainer;

    public OverExpenditureViewHolder(ViewGroup parent, int layoutId) {
        super(parent);

        // parent is rebound to its child with id layoutId, and the widget layout is inflated into
        // that child. itemView is still the original parent passed to super, so the findViewById
        // calls below search the whole item.
        parent = (ViewGroup) parent.findViewById(layoutId);
        View view = ZenUtils.inflateLayout(R.layout.widget_notification_over_expenditure, parent);
        parent.addView(view);

        mTextLabel = (TextView) itemView.findViewById(R.id.this_week_outcome);
        mCurrLabel = (TextView) itemView.findViewById(R.id.this_week_label);
        mMeanLabel = (TextView) itemView.findViewById(R.id.mean_week_label);
        mCurrBarView = (View) itemView.findViewById(R.id.this_week_bar_view);
        mMeanBarView = (View) itemView.findViewById(R.id.mean_week_bar_view);
        mTagContainerHeader = (View) itemView.findViewById(R.id.tag_line_header);
        mTagContainer = (LinearLayout) itemView.findViewById(R.id.tag_container);

        mTextLabel.setText("sdfsdfsdfsd");
    }

    /**
     * fetchData runs a database query and loops over every matching row, so it runs off the main
     * thread. displayData touches views, so it is posted back to the main thread.
     */
    public void reloadData() {
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Data data = fetchData();
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        displayData(data);
                    }
                });
            }
        });
    }

    private void displayData(final Data data) {
        // The adapter captures this data, so each reload builds a new adapter rather than updating
        // the old one.
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // At most three rows. There are zero rows when fetchData returned an empty Data,
                // whose changes list is null.
                return data != null && data.changes != null ?
                        Math.min(3, data.changes.size()) : 0;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {

                OverExpenditureNotificationTagItemViewHolder holder =
                        ViewHolder.getViewHolder(OverExpenditureNotificationTagItemViewHolder.class, view, viewGroup);

                TagItem item = null;

                // changes is sorted from the largest increase to the largest decrease. When
                // spending is at or above the mean, rows take the head of the list; otherwise they
                // are read backwards from the tail. Example: with five changes and curr below
                // mean, row 0 shows changes[4].
                if (data.curr.compareTo(data.mean) >= 0) {
                    item = data.changes.get(i);
                } else {
                    item = data.changes.get(data.changes.size() - i - 1);
                }

                String title = null;
                // Tag ids are looked up in the profile, while the two fixed ids get fixed
                // captions.
                switch (item.id) {
                    default:
                        Tag tag = Profile.getTag(item.id);
                        if (tag != null) {
                            title = tag.title;
                            break;
                        }
                        // unknown tag falls through to "no category"
                    case "00000000-0000-0000-0000-000000000000":
                        title = ZenUtils.getString(R.string.tag_noCategory);
                        break;
                    case "00000000-0000-0000-0000-000000000001":
                        title = ZenUtils.getString(R.string.transfer);
                        break;
                }
                holder.titleLabel.setText(title);

                holder.percentLabel.setText(ZenUtils.getFormattedSum(item.percent, BigDecimal.TEN, true, 1) + "%");

                String sum = ZenUtils.getFormattedSum(item.sum.abs());
                // A positive sum means more spending than the tag's mean and is shown in red with
                // a plus. Zero or negative is shown in green with the minus symbol. In both cases
                // the number itself is the absolute value.
                if (item.sum.signum() > 0) {
                    holder.sumLabel.setTextColor(ZenUtils.getColor(R.color.red));
                    holder.sumLabel.setText("+" + sum);
                } else {
                    holder.sumLabel.setTextColor(ZenUtils.getColor(R.color.green));
                    holder.sumLabel.setText(ZenUtils.MINUS_SYMBOL + sum);
                }

                return holder.view;
            }
        };

        mTagContainer.setAdapter(adapter);
        // The event is posted sticky before the menu switch, so it is already pending when the
        // report screen is selected.
        mTagContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DalreTra.reportEvent("Notifications", "weekly_change", null);
                TagReportFragment.Event event = new TagReportFragment.Event();
                event.filter = new TransactionFilter();
                event.filter.setDefaultAccounts();
                event.filter.type = MoneyObject.Direction.outcome;
                event.filter.groupPeriod = Week.class;
                event.offset = -1;
                event.postSticky();

                MainActivity activity = getActivity();
                if (activity != null)
                    activity.selectMenuItem(TagReportFragment.class, null);
            }
        });

        // An empty Data (no rows, or a failed query) has null totals. They are zeroed so the
        // comparison, labels and bars below work, which leaves both bars at zero width.
        if (data.curr == null)
            data.curr = BigDecimal.ZERO;
        if (data.mean == null)
            data.mean = BigDecimal.ZERO;

        if (adapter.getCount() == 0) {
            mTagContainerHeader.setVisibility(View.GONE);
            mTagContainer.setVisibility(View.GONE);
        } else {
            adapter.notifyDataSetChanged();
            mTagContainerHeader.setVisibility(View.VISIBLE);
            mTagContainer.setVisibility(View.VISIBLE);
        }

        // When curr exceeds mean, the difference is shown with the outcome caption and a pink bar.
        // Otherwise, including equality, the income caption and a green bar are used, and the
        // difference is zero or negative.
        if (data.curr.compareTo(data.mean) > 0) {
            mTextLabel.setText(ZenUtils.getString(R.string.timeline_thisWeekOutcome,
                    ZenUtils.getFormattedSum(data.curr.subtract(data.mean), BigDecimal.TEN, null)));
            mCurrBarView.setBackgroundColor(
                    ZenUtils.getColor(R.color.pink_light));
        } else {
            mTextLabel.setText(ZenUtils.getString(R.string.timeline_thisWeekIncome,
                    ZenUtils.getFormattedSum(data.curr.subtract(data.mean), BigDecimal.TEN, null)));
            mCurrBarView.setBackgroundColor(
                    ZenUtils.getColor(R.color.green_light));
        }

        setSum(mCurrLabel, data.curr);
        setSum(mMeanLabel, data.mean);

        // Bars are scaled to the larger value, so the longer bar fills its full width. Example:
        // curr 150 and mean 100 give widthPercent 1.0 and about 0.667. If the larger value is zero
        // or negative, both widths are 0.
        float currValue = data.curr.floatValue();
        float meanValue = data.mean.floatValue();
        float maxValue = Math.max(currValue, meanValue);

        { // текущая неделя
            View chartView = mCurrBarView;
            PercentRelativeLayout.LayoutParams layoutParams =
                    (PercentRelativeLayout.LayoutParams) chartView.getLayoutParams();
            layoutParams.getPercentLayoutInfo().widthPercent =
                    maxValue > 0 ? currValue / maxValue : 0;
            // widthPercent is changed in place on the existing params, so a new layout pass has to
            // be requested for the bar to resize.
            chartView.requestLayout();
        }
        { // среднее
            View chartView = mMeanBarView;
            PercentRelativeLayout.LayoutParams layoutParams =
                    (PercentRelativeLayout.LayoutParams) chartView.getLayoutParams();
            layoutParams.getPercentLayoutInfo().widthPercent =
                    maxValue > 0 ? meanValue / maxValue : 0;
            chartView.requestLayout();
        }
    }


    /**
     * Returns an empty Data, with every field null, when no row matches or any exception is
     * thrown. The exception is reported, and the cursor is closed in every case.
     */
    private Data fetchData() {
        // date is the first day of the current week; rows are read up to, but not including, this
        // day.
        final Date date = ZenDate.getFirstDayOfWeek(new Date());

        TransactionFilter filter = new TransactionFilter();
        filter.setDefaultAccounts();

        String predicate = ZenUtils.joinUids(filter.accounts);
        // The same predicate restricts both the earliest-date lookup and the main query to the
        // default accounts.
        predicate = "incomeAccount = outcomeAccount AND (incomeAccount IN " + predicate + " OR outcomeAccount IN " + predicate + ")";

        Date start = Transaction.getMinDate(predicate);
        int weekPeriod = 1;

        if (start != null) {
            // Whole days, so a daylight saving hour doesn't move a week. Example: the earliest
            // matching transaction 17 days before the week start gives ceil(2.43) = 3 weeks, of
            // which 2 before the curr week, then clamped to 1..5.
            weekPeriod = (int) Math.ceil(ZenDate.getIntervalInDays(start, date) / 7.0) - 1;
            weekPeriod = Math.min(5, weekPeriod);
            weekPeriod = Math.max(1, weekPeriod);
        }

        final Long currId = Profile.getUser().currency;

        // Rows come from the three months before the week start and must have a null state. Only
        // those within weekPeriod + 1 week buckets are counted below.
        String query = "SELECT income, incomeAccount, outcome, outcomeAccount, date, tag, reminderMarker FROM `transaction` WHERE state IS NULL AND date >= '" +
                ZenDate.format("_yyyy_-_MM_-_dd_", ZenDate.getMonthWithOffset(date, -3)) + "' AND date <  '" +
                ZenDate.format("_yyyy_-_MM_-_dd_", date) + "' AND " + predicate;

        Cursor cursor = null;
        try {
            cursor = WorkWithDataBase.getDb().rawQuery(query, null);

            if (cursor.moveToFirst()) {
                // Reused for every row: getSum writes into this array and only element 1 is read.
                // A null element 1 adds nothing to any sum.
                final BigDecimal[] sum = new BigDecimal[2];

                // One Transaction instance is refilled from each row instead of allocating one per
                // row.
                Transaction t = new Transaction();

                // tags holds, per first tag id, the totals of each earlier week. tagChanges holds,
                // per tag, the curr-bucket total, which is later turned into the difference from
                // the mean.
                HashMap<String, ArrayList<BigDecimal>> tags = new HashMap<>();
                HashMap<String, TagItem> tagChanges = new HashMap<>();

                BigDecimal currSum = BigDecimal.ZERO;

                // r sums all tags per earlier week; index k holds week bucket k + 1.
                ArrayList<BigDecimal> r = getSumArray(weekPeriod);

                do {
                    t.income = ObjectTable.readCursor(BigDecimal.class, cursor, 0);
                    t.incomeAccount = ObjectTable.readCursor(String.class, cursor, 1);
                    t.outcome = ObjectTable.readCursor(BigDecimal.class, cursor, 2);
                    t.outcomeAccount = ObjectTable.readCursor(String.class, cursor, 3);
                    t.reminderMarker = ObjectTable.readCursor(String.class, cursor, 6);
                    t.setTags(ObjectTable.readCursor(String.class, cursor, 5));

                    t.date = ZenDate.getDayWithOffset(ObjectTable.readCursor(Date.class, cursor, 4), 0);

                    t.getSum(currId, filter, sum);

                    // Rows are grouped by their first tag only.
                    String id = t.getFirstTagId();

                    // n1 counts whole weeks back from the week start. An interval of 1 to 7 days
                    // gives 0, the curr bucket. An interval of 10 days gives ceil(1.43) - 1 = 1,
                    // stored at index 0. Rows with n1 above weekPeriod are ignored.
                    int n1 = (int) Math.ceil(ZenDate.getIntervalInDays(t.date, date) / 7.0) - 1;

                    if (n1 <= weekPeriod) {
                        if (n1 == 0 && sum[1] != null) {
                            TagItem ti = tagChanges.get(id);
                            if (ti == null) {
                                ti = new TagItem();
                                ti.id = id;
                                ti.percent = ZenUtils.HUNDRED;
                                ti.sum = sum[1];
                                tagChanges.put(id, ti);
                            } else {
                                ti.sum = ti.sum.add(sum[1]);
                            }
                            currSum = currSum.add(sum[1]);
                        } else if (n1 != 0) {
                            ArrayList<BigDecimal> m = tags.get(id);

                            if (m == null) {
                                m = getSumArray(weekPeriod);
                                tags.put(id, m);
                            }

                            if (sum[1] != null) {
                                m.set(n1 - 1, m.get(n1 - 1).add(sum[1]));
                                r.set(n1 - 1, r.get(n1 - 1).add(sum[1]));
                            }
                        }
                    }
                } while (cursor.moveToNext());

                // Each tag's weekly totals become a mean, which is compared with its curr total;
                // tags with a zero mean are left as they are. A tag absent from the curr bucket
                // gets sum = -mean and percent 100. Example: curr 150 against mean 100 gives sum
                // 50 and percent 50.
                for (String id : tags.keySet()) {
                    BigDecimal value = getMean(tags.get(id));

                    if (value.signum() != 0) {

                        TagItem ti = tagChanges.get(id);

                        if (ti == null) {
                            ti = new TagItem();
                            ti.id = id;
                            ti.percent = ZenUtils.HUNDRED;
                            ti.sum = value.negate();
                            tagChanges.put(id, ti);
                        } else {
                            BigDecimal d = ti.sum.subtract(value);
                            // DECIMAL128 keeps divisions with a non-terminating result, such as 50
                            // / 30, from throwing ArithmeticException.
                            ti.percent = d.divide(value, MathContext.DECIMAL128)
                                    .multiply(ZenUtils.HUNDRED, MathContext.DECIMAL128).abs();
                            ti.sum = d;
                        }
                    }
                }

                ArrayList<TagItem> changes = new ArrayList<>();
                for (TagItem item : tagChanges.values()) {
                    // Changes under 0.01 in absolute value are dropped, so tags whose curr total
                    // matches their mean take no row.
                    if (Math.abs(item.sum.doubleValue()) < 0.01)
                        continue;
                    changes.add(item);
                }

                // Sorted descending by sum, increases first and largest decreases last, which is
                // the order displayData reads from both ends.
                Collections.sort(changes, new Comparator<TagItem>() {
                    @Override
                    public int compare(TagItem t1, TagItem t2) {
                        return t2.sum.compareTo(t1.sum);
                    }
                });

                Data data = new Data();
                data.mean = getMean(r);
                data.curr = currSum;
                data.changes = changes;
                return data;
            }
        } catch (Exception ex) {
            DalreTra.reportException(ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return new Data();
    }

    /**
     * id is the first tag id of the grouped rows. sum is the curr-bucket total or, when the tag
     * has a nonzero mean, the difference from it. percent is that difference relative to the mean,
     * or 100.
     */
    public static class TagItem {
        public String id;
        public BigDecimal sum;
        public BigDecimal percent;
    }

    /**
     * Filled with zeros so set(k, ...) works for any week index below size.
     */
    private static ArrayList<BigDecimal> getSumArray(int size) {
        ArrayList<BigDecimal> array = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            array.add(BigDecimal.ZERO);
        }
        return array;
    }

    /**
     * The mean is the first value returned by TagDynamics.getStatistics over the weekly totals.
     * new BigDecimal(double) keeps the double's full binary expansion.
     */
    private static BigDecimal getMean(ArrayList<BigDecimal> r) {
        double[] statistic = TagDynamics.getStatistics(r, null);
        return new BigDecimal(statistic[0]);
    }

    /**
     * Filled only by fetchData; all three fields stay null when no rows were found.
     */
    private class Data {
        public BigDecimal mean;
        public BigDecimal curr;
        public ArrayList<TagItem> changes;
    }

    /**
     * Above one million, the value is shown in thousands with a K suffix, so 2,500,000 becomes
     * 2500K. Otherwise it is formatted as is.
     */
    private void setSum(TextView label, BigDecimal value) {
        if (value.compareTo(ZenUtils.MILLION) > 0) {
            value = value.divide(ZenUtils.THOUSAND, MathContext.DECIMAL128);
            label.setText(ZenUtils.getFormattedSum(value, BigDecimal.ZERO, null) + "K");
        } else {
            label.setText(ZenUtils.getFormattedSum(value, BigDecimal.TEN, null));
        }
    }


    /**
     * Row holder for the category list, created or reused through ViewHolder.getViewHolder in
     * getView.
     */
    public static class OverExpenditureNotificationTagItemViewHolder extends ViewHolder {

        public TextView titleLabel;
        public TextView sumLabel;
        public TextView percentLabel;

        @Override
        protected int getLayout() {
            return R.layout.widget_notification_over_expenditure_tag_item;
        }

        @Override
        protected void fillFields() {
            this.titleLabel = (TextView) this.view.findViewById(R.id.title_label);
            this.sumLabel = (TextView) this.view.findViewById(R.id.sum_label);
            this.percentLabel = (TextView) this.view.findViewById(R.id.percent_label);
        }
    }
}
