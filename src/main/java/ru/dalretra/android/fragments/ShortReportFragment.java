/*
 * A popup that shows this month's outcome for one tag as a circle chart and a sum, compared with
 * the tag's budget or, when there is none, with its usual amount. onCreateView builds the header
 * and content cards and starts loadReport(). loadReport() builds a Report in the background and
 * hands the result to setReport on the main thread. setReport returns early once onDestroyView has
 * cleared the views, so a late result is dropped.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.suggest.Month;
import ru.dalretra.android.suggest.Period;
import ru.dalretra.android.suggest.report.Report;
import ru.dalretra.android.suggest.report.tagreport.TagGroup;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.widget.SingleCircleChart;

/**
 * Popup shown after an outcome is saved: this month's outcome in the operation's category against
 * its budget, or against its usual amount when there is no budget. Its done listeners close it.
 */
public class ShortReportFragment extends PopupFragment {
    /**
     * Can be null; loadReport then builds its group from null and uses no root.
     */
    private Tag mTag;
    private TextView mTitleLabel;
    private TextView mSumLabel;
    private TextView mDetailLabel;
    private SingleCircleChart mChart;

    /**
     * Must be called before the view is created, because onCreateView starts the load from this
     * tag.
     */
    public void setTag(Tag tag) {
        mTag = tag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        PopupViewGroup root = (PopupViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        View header = inflater.inflate(R.layout.short_report_header, root, false);
        mTitleLabel = (TextView) header.findViewById(R.id.title_label);
        header.findViewById(R.id.done_button).setOnClickListener(v -> done());

        View content = inflater.inflate(R.layout.short_report_fragment, root, false);
        mChart = (SingleCircleChart) content.findViewById(R.id.chart);
        mSumLabel = (TextView) content.findViewById(R.id.sum_label);
        mDetailLabel = (TextView) content.findViewById(R.id.detail_label);
        // The settings screen is added into R.id.modal_frame of the same manager and placed on the
        // back stack, so back returns here.
        content.findViewById(R.id.settings_button).setOnClickListener(v -> getFragmentManager().beginTransaction()
                .add(R.id.modal_frame, new ShortReportSettingsFragment())
                .addToBackStack(null)
                .commit());
        // The event is posted before the popup closes itself.
        content.findViewById(R.id.budget_button).setOnClickListener(v -> {
            DalreTra.getEventBus().post(new Event());
            done();
        });

        // Both the fields and addView are needed, because PopupViewGroup lays out only these
        // fields and only while they are its children. The header falls back to the default
        // width-filling params.
        root.headerView = header;
        root.contentView = content;
        root.addView(header);
        root.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Started before the view is returned, so the labels start out unset and are filled later
        // by setReport.
        loadReport();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the labels is how setReport learns that the view is gone.
        mTitleLabel = null;
        mSumLabel = null;
        mDetailLabel = null;
        mChart = null;
    }

    @Override
    public String getScreenName() {
        return "Краткий отчет";
    }

    /**
     * Builds the monthly outcome report the way the report screen does: this month and the three
     * before it for the usual amount, and this month's budgets.
     */
    private void loadReport() {
        final TagGroup group = new TagGroup(mTag);
        // The top-level parent; for a child tag it differs from mTag and selects the nested lookup
        // below.
        final Tag root = mTag != null ? mTag.getRootParent() : null;
        DalreTra.runInBackground(() -> {
            Month month = new Month(new Date());
            TransactionFilter filter = new TransactionFilter();
            filter.type = MoneyObject.Direction.outcome;
            filter.setDefaultAccounts();
            Report report = new Report(filter, 3);
            ArrayList<Period> periods = new ArrayList<>();
            // Offsets 0, -1, -2 and -3 give four periods: this month and the three before it.
            for (int i = 0; i <= 3; i++) {
                periods.add(month.periodWithOffset(-i));
            }
            report.fetchData(TransactionFilter.getPredicateForPeriods(periods));
            report.fetchBudget(TransactionFilter.getPredicateForPeriods(month));
            report.calculateAutoLimit(month, null);
            // A child tag's row is looked up under its root's group; a root tag, or a null one, is
            // looked up directly.
            final Report tagReport = root != null && root != mTag ? report.get(month, new TagGroup(root), group) : report.get(month, group);
            DalreTra.runOnMainThread(() -> setReport(group, tagReport));
        });
    }

    private void setReport(TagGroup group, Report report) {
        if (mTitleLabel == null) {
            return;
        }
        mTitleLabel.setText(group.title);
        // A missing report or total counts as zero.
        BigDecimal total = report != null && report.total != null ? report.total : BigDecimal.ZERO;
        mSumLabel.setText(ZenUtils.getFormattedSum(total) + ZenUtils.NBSP + Profile.getUser().getInstrument().getSymbol());

        // As in the report list: a zero budget counts as none, and then the usual amount is used.
        BigDecimal budget = report != null ? report.getBudget() : null;
        if (budget != null && budget.signum() == 0) {
            budget = null;
        }
        // The budget is used when present; otherwise tagDynamicsMean. A null or zero reference
        // hides the chart and the detail text.
        BigDecimal reference = budget != null ? budget : report != null ? report.tagDynamicsMean : null;
        if (reference == null || reference.signum() == 0) {
            mChart.setVisibility(View.GONE);
            mDetailLabel.setVisibility(View.GONE);
            return;
        }
        double value = total.doubleValue();
        double referenceValue = reference.doubleValue();
        mChart.setVisibility(View.VISIBLE);
        // A total of 1500 against a reference of 2000 fills 75 percent; 3000 against 2000 gives
        // 150.
        mChart.setFillPercent((int) Math.round(100 * value / referenceValue));
        if (value > referenceValue) {
            // When over, the text gets the excess and the excess as a percentage: 2500 against
            // 2000 gives 500 and 25.
            mDetailLabel.setText(ZenUtils.getString(budget != null ? R.string.report_moreThanBudget : R.string.report_moreThanMean, ZenUtils.getFormattedSum(total.subtract(reference)), ZenUtils.getFormattedSum(new BigDecimal(100 * (value - referenceValue) / referenceValue), BigDecimal.TEN, true, 1)));
            mDetailLabel.setVisibility(View.VISIBLE);
        } else if (value < referenceValue) {
            // When under, it gets only the amount left: 1500 against 2000 gives 500.
            mDetailLabel.setText(ZenUtils.getString(budget != null ? R.string.report_lessThanBudget : R.string.report_lessThanMean, ZenUtils.getFormattedSum(reference.subtract(total))));
            mDetailLabel.setVisibility(View.VISIBLE);
        } else {
            // When the amounts are equal, no detail text is shown.
            mDetailLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Posted by the budget button; the main activity then shows the dashboard.
     */
    public static class Event {
    }
}
