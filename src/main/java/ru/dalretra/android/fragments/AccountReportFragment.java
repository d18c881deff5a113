/*
 * Shows a summary of the user's account totals and a per-currency breakdown as a pie chart plus a
 * list. A Report carries every figure. getInstance stores it on the fragment and also posts it on
 * the event bus, and onCreate falls back to that event when the field is empty. onCreateView then
 * fills fixed labels from mReport. It greys out zero sums, hides the debt block when there is
 * nothing owed either way, and hides the currency section when there are no currencies. The pie
 * chart adapter and the list adapter read the same currencies array.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.math.BigDecimal;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.LinearLayout;
import ru.dalretra.android.widget.PieChart;
import ru.dalretra.android.widget.TextView;

public class AccountReportFragment extends ZenFragment {
    /**
     * Set either by getInstance or by onCreate, so it is non-null by the time onCreateView
     * dereferences it.
     */
    private Report mReport;

    /**
     * Every BigDecimal starts at ZERO, so the signum checks in onCreateView never meet null. Only
     * currencies and symbol can be null.
     */
    public static class Report {
        public BigDecimal totalHave = BigDecimal.ZERO;
        public BigDecimal totalMinus = BigDecimal.ZERO;
        public BigDecimal totalBalance = BigDecimal.ZERO;
        public BigDecimal have = BigDecimal.ZERO;
        public BigDecimal minus = BigDecimal.ZERO;
        public BigDecimal balance = BigDecimal.ZERO;
        public BigDecimal available = BigDecimal.ZERO;
        public BigDecimal debt = BigDecimal.ZERO;
        public BigDecimal lend = BigDecimal.ZERO;

        /**
         * Shared by the pie chart and the currency list. Null and empty are treated alike: the
         * whole currency section is hidden.
         */
        public CurrencyItem[] currencies;
        public String symbol;

        /**
         * The statistics of the user's accounts (AccountReportLoader), with the balance, have and
         * available sums that the account list shows.
         */
        public static Report getReport(BigDecimal balance, BigDecimal have, BigDecimal available) {
            // run() is called directly and loader.report is read right after. The three arguments
            // then overwrite whatever balance, have and available the loader produced; the total
            // and other fields keep the loader's values.
            AccountReportLoader loader = new AccountReportLoader(null, null);
            loader.run();
            Report report = loader.report;
            report.balance = balance;
            report.have = have;
            report.available = available;
            return report;
        }
    }

    /**
     * The color inherited from PieChart.Item also colours the row's percent label, so each row
     * matches its slice.
     */
    public static class CurrencyItem extends PieChart.Item {
        public String symbol;
        public String id;
        public BigDecimal sum;
        public BigDecimal equivalent;
        public BigDecimal percent;
    }

    /**
     * One row of the currency list. fillFields binds its four labels from the
     * account_report_currency_item layout.
     */
    public static class CurrencyItemViewHolder extends ViewHolder {
        public TextView percentLabel, titleLabel, sumLabel, equivalentLabel;

        @Override
        protected int getLayout() {
            return R.layout.account_report_currency_item;
        }

        @Override
        protected void fillFields() {
            percentLabel = (TextView) view.findViewById(R.id.percent_label);
            titleLabel = (TextView) view.findViewById(R.id.title_label);
            sumLabel = (TextView) view.findViewById(R.id.sum_label);
            equivalentLabel = (TextView) view.findViewById(R.id.equivalent_sum_label);
        }
    }

    /**
     * The bus payload that lets onCreate find the Report when the fragment was created without
     * one.
     */
    public static class Event extends ZenFragment.Event {
        public Report report;
    }

    /**
     * The Report is stored on the fragment and also posted as a sticky Event. The bus keeps only
     * the latest sticky Event of a type, which a recreated fragment reads.
     */
    public static AccountReportFragment getInstance(Report report) {
        AccountReportFragment fragment = new AccountReportFragment();
        fragment.mReport = report;
        Event event = new Event();
        event.report = report;
        DalreTra.getEventBus().postSticky(event);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a stored Report this reads whichever sticky Event was posted last. It is not
        // removed, so a recreated fragment finds it again. After the process was killed there is
        // none: the restored fragment closes at once, over an empty Report.
        if (mReport == null) {
            Event event = DalreTra.getEventBus().getStickyEvent(Event.class);
            mReport = event != null ? event.report : new Report();
            if (event == null)
                back();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_report_fragment, container, false);

        ((TextView) (view.findViewById(R.id.total_have_label)))
                .setText(ZenUtils.getFormattedSum(mReport.totalHave));
        ((TextView) (view.findViewById(R.id.total_balance_label)))
                .setText(ZenUtils.getFormattedSum(mReport.totalBalance));

        TextView totalMinusLabel = ((TextView) (view.findViewById(R.id.total_minus_label)));
        totalMinusLabel.setText(ZenUtils.getFormattedSum(mReport.totalMinus));

        // signum ignores scale, so 0.00 counts as zero too. Only then is the value drawn black and
        // its title gray; a nonzero sum keeps the layout's colours.
        if (mReport.totalMinus.signum() == 0) {
            TextView totalMinusTitleLabel = ((TextView) (view
                    .findViewById(R.id.total_minus_title_label)));
            totalMinusLabel.setTextColor(ZenUtils.getColor(R.color.black));
            totalMinusTitleLabel.setTextColor(ZenUtils.getColor(R.color.gray));
        }

        ((TextView) (view.findViewById(R.id.have_label)))
                .setText(ZenUtils.getFormattedSum(mReport.have));
        ((TextView) (view.findViewById(R.id.balance_label)))
                .setText(ZenUtils.getFormattedSum(mReport.balance));

        TextView minusLabel = ((TextView) (view.findViewById(R.id.minus_label)));
        minusLabel.setText(ZenUtils.getFormattedSum(mReport.minus));

        // Same zero treatment as above, for this account group's minus sum.
        if (mReport.minus.signum() == 0) {
            TextView minusTitleLabel = ((TextView) (view
                    .findViewById(R.id.minus_title_label)));
            minusLabel.setTextColor(ZenUtils.getColor(R.color.black));
            minusTitleLabel.setTextColor(ZenUtils.getColor(R.color.gray));
        }

        View debtContainer = view.findViewById(R.id.debt_container);
        // The block is hidden only when both sums are zero. With debt 0 and lend 500 it stays
        // visible: the debt value turns black with a gray title, while lend keeps the layout's
        // colours, since it never gets this treatment.
        if (mReport.debt.signum() == 0 && mReport.lend.signum() == 0) {
            debtContainer.setVisibility(View.GONE);
        } else {
            TextView debtLabel = (TextView) debtContainer.findViewById(R.id.debt_label);
            debtLabel.setText(ZenUtils.getFormattedSum(mReport.debt));
            if (mReport.debt.signum() == 0) {
                TextView debtTitleLabel = ((TextView) (view
                        .findViewById(R.id.debt_title_label)));
                debtLabel.setTextColor(ZenUtils.getColor(R.color.black));
                debtTitleLabel.setTextColor(ZenUtils.getColor(R.color.gray));
            }

            TextView lendLabel = (TextView) debtContainer.findViewById(R.id.lend_label);
            lendLabel.setText(ZenUtils.getFormattedSum(mReport.lend));
        }

        // This branch is required, not just cosmetic: both adapters below index mReport.currencies
        // and would fail on null.
        if (mReport.currencies == null || mReport.currencies.length == 0) {
            view.findViewById(R.id.currency_separator).setVisibility(View.GONE);
            view.findViewById(R.id.currency_title_label).setVisibility(View.GONE);
            view.findViewById(R.id.currency_list).setVisibility(View.GONE);
            view.findViewById(R.id.pie_container).setVisibility(View.GONE);
        } else {
            PieChart pieChart = (PieChart) view.findViewById(R.id.pie_chart);
            // getInfo returns null, so this adapter supplies only the slices.
            pieChart.setAdapter(new PieChart.Adapter() {
                @Override
                public PieChart.Info getInfo(PieChart pieChart) {
                    return null;
                }

                @Override
                public PieChart.Item[] getItems(PieChart pieChart) {
                    return mReport.currencies;
                }
            });
            pieChart.reloadData(false);

            LinearLayout currencyList = (LinearLayout) view.findViewById(R.id.currency_list);
            // getItem and getItemId return placeholders. Rows are built by position in getView
            // from the same array the pie uses, so rows and slices share one order.
            currencyList.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return mReport.currencies.length;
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
                    CurrencyItem item = mReport.currencies[i];

                    CurrencyItemViewHolder holder = CurrencyItemViewHolder.getViewHolder(
                            CurrencyItemViewHolder.class, view, viewGroup);

                    holder.titleLabel.setText(item.id);
                    holder.percentLabel.setText(ZenUtils.getFormattedSum(item.percent,
                            BigDecimal.TEN, true, 1) + "%");
                    holder.percentLabel.setTextColor(item.color);
                    holder.sumLabel.setText(ZenUtils.getFormattedSum(item.sum));
                    // When equivalent is null the raw sum is shown instead. For example, sum 100
                    // with no equivalent shows the formatted 100 followed by a space and
                    // mReport.symbol.
                    holder.equivalentLabel.setText(ZenUtils.getFormattedSum(item.equivalent != null ? item.equivalent : item.sum) + " " + mReport.symbol);

                    return holder.view;
                }
            });
        }

        return view;
    }

    @Override
    public String getScreenName() {
        return "Статистика по счетам";
    }
}
