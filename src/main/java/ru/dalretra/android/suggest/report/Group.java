package ru.dalretra.android.suggest.report;

/**
 * Key of a report node below the period level: a tag or a payee. parent is the group the node
 * was reached from, when there is one.
 */
public class Group {
    public String id;
    public String title;
    public String icon;
    public boolean budgetIncome;
    public boolean budgetOutcome;
    public Group parent;

    protected Group() {
    }

    public Group(Group other) {
        id = other.id;
        title = other.title;
        icon = other.icon;
        budgetIncome = other.budgetIncome;
        budgetOutcome = other.budgetOutcome;
        parent = other.parent;
    }
}
