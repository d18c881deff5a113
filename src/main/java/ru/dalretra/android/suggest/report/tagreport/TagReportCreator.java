package ru.dalretra.android.suggest.report.tagreport;

import java.math.BigDecimal;

import ru.dalretra.android.suggest.CustomPeriod;
import ru.dalretra.android.suggest.Period;
import ru.dalretra.android.suggest.report.Report;
import ru.dalretra.android.tableobjects.MoneyOperation;
import ru.dalretra.android.tableobjects.ReminderMarker;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;

/**
 * Builds period → root tag → child tag. The first tag of an operation decides its place. An
 * operation on a root tag that has child tags goes to a "self" node with the root's own id. The
 * keys carry no parent: a key with a parent is looked up through it (Report.get), which the report
 * screen does when it selects a child.
 * Transactions add to the totals; planned and processed reminder markers add to planned.
 */
public class TagReportCreator implements ru.dalretra.android.suggest.Report.Creator<Report> {

    @Override
    public Object groupForOperation(Report report, MoneyOperation object, int level) {
        switch (level) {
            case 0:
                if (report.filter.groupPeriod == CustomPeriod.class) {
                    return Period.getCustomPeriod(report.filter.customPeriod, object.date);
                }
                return Period.getPeriod(report.filter.groupPeriod, object.date);
            case 1:
                Tag root = object.getRootTag();
                return root != null ? new TagGroup(root) : new TagGroup(object.getFirstTagId());
            case 2:
                Tag tag = object.getFirstTag();
                if (tag == null) {
                    return null;
                }
                Tag rootTag = tag.getRootParent();
                if (rootTag == tag && !tag.hasChildren()) {
                    return null;
                }
                return new TagGroup(tag);
            default:
                return null;
        }
    }

    /**
     * Only transactions that are not deleted count as spent or earned.
     */
    @Override
    public boolean shouldIncludeOperationInSubreport(Report report, MoneyOperation object, Report subreport) {
        return object instanceof Transaction && !MoneyOperation.STATE_DELETED.equals(object.state);
    }

    /**
     * Planned and processed reminder markers make up the planned part of the budget. Each node
     * takes the report's look-back period, which calculateAutoLimit reads per node.
     */
    @Override
    public void processOperation(Report report, MoneyOperation object, BigDecimal sum, boolean good, Report subreport) {
        subreport.mAutolimitPeriod = report.mAutolimitPeriod;
        if (object instanceof ReminderMarker && (MoneyOperation.STATE_PLANNED.equals(object.state) || MoneyOperation.STATE_PROCESSED.equals(object.state))) {
            subreport.planned = subreport.planned != null ? subreport.planned.add(sum) : sum;
        }
    }
}
