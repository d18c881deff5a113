/*
 * Groups operations by period and then by payee. The period level, the inclusion check and the
 * per-node totals are passed to a TagReportCreator it holds. Only the payee level is its own.
 */
package ru.dalretra.android.suggest.report.payeereport;

import java.math.BigDecimal;

import ru.dalretra.android.suggest.report.Report;
import ru.dalretra.android.suggest.report.tagreport.TagReportCreator;
import ru.dalretra.android.tableobjects.MoneyOperation;

/**
 * Builds period → payee, with the same rules for what counts as TagReportCreator.
 */
public class PayeeReportCreator implements ru.dalretra.android.suggest.Report.Creator<Report> {
    private final TagReportCreator mTagReportCreator = new TagReportCreator();

    @Override
    public Object groupForOperation(Report report, MoneyOperation object, int level) {
        switch (level) {
            case 0:
                return mTagReportCreator.groupForOperation(report, object, 0);
            case 1:
                // Surrounding spaces are trimmed, so a payee that differs only in spacing gets the
                // same group.
                String payee = object.payee != null ? object.payee.trim() : null;
                // An empty or all-space payee becomes null and falls into the shared empty-payee
                // group.
                return new PayeeGroup(payee == null || payee.length() == 0 ? null : payee);
            default:
                // Levels past 1 get no group key.
                return null;
        }
    }

    @Override
    public boolean shouldIncludeOperationInSubreport(Report report, MoneyOperation object, Report subreport) {
        return mTagReportCreator.shouldIncludeOperationInSubreport(report, object, subreport);
    }

    @Override
    public void processOperation(Report report, MoneyOperation object, BigDecimal sum, boolean good, Report subreport) {
        mTagReportCreator.processOperation(report, object, sum, good, subreport);
    }
}
