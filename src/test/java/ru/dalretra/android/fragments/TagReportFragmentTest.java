/*
 * Robolectric tests of the category report, opened from drawer row 3 over the operations and
 * budget that `openReport` sets up. `Operations.reportRows` returns each row as "percent | title |
 * comparison | total", with parts left out when a row does not have them. The tests go through the
 * current month, a drill-down into Food and back, the month before, and the week, year and custom
 * groupings picked in the filter screen. They also check that a category row opens its operations
 * for the period.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;
import ru.dalretra.android.suggest.Month;
import ru.dalretra.android.suggest.Week;
import ru.dalretra.android.tableobjects.Budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagReportFragmentTest {
    private Activity mActivity;
    private ListView mList;

    /**
     * This month: Food 100, Groceries (in Food) 300, Transport 200 with a budget of 250; the month before: Food 500,
     * Transport 150; two and three months before: Transport 150. The report opened from the drawer.
     */
    private void openReport() throws Exception {
        SignedIn.profile();
        String cash = Operations.cash();
        String food = Operations.tag("Food", null);
        String groceries = Operations.tag("Groceries", food);
        String transport = Operations.tag("Transport", null);
        // The current month; periodWithOffset(-i) gives the month i months earlier.
        Month month = new Month(new Date());
        Operations.outcome(cash, food, "100", new Date(), null);
        Operations.outcome(cash, groceries, "300", new Date(), null);
        Operations.outcome(cash, transport, "200", new Date(), null);
        Operations.outcome(cash, food, "500", month.periodWithOffset(-1).toDate(), null);
        // Transport has 150 in each of the three months before this one.
        for (int i = 1; i <= 3; i++) {
            Operations.outcome(cash, transport, "150", month.periodWithOffset(-i).toDate(), null);
        }
        Budget budget = new Budget();
        budget.date = month.toDate();
        budget.tag = transport;
        budget.outcome = new BigDecimal(250);
        budget.user = SignedIn.USER_ID;
        Operations.save(budget);

        mActivity = RunApp.start();
        Operations.openMenu(mActivity, 3);
        // The report's rows are the first ListView inside the content fragment.
        mList = ShellSteps.first(fragment(R.id.content_frame).getView(), ListView.class);
    }

    private Fragment fragment(int frame) {
        return ((AppCompatActivity) mActivity).getSupportFragmentManager().findFragmentById(frame);
    }

    private void back() throws InterruptedException {
        // Each back press leaves one level of the drill-down.
        mActivity.onBackPressed();
        Taps.settle();
    }

    @Test
    public void theReportShowsEachPeriodsTotalsAgainstBudgetOrUsualAndDrillsIntoACategory() throws Exception {
        // Worked rows: Expense 600 = 100 + 300 + 200, against Transport's budget of 250, is 350
        // over, and 350 / 250 gives (140). Food 400 = 100 + 300, against a usual of 166.67, is
        // 233.33 more, again (140). Transport 200 is 50 under its budget of 250. The percents are
        // 400 / 600 = 67 and 200 / 600 = 33.
        openReport();
        // usual = mean of the three months before: Food (500 + 0 + 0) / 3 = 166.67; the month's budget = its tag budgets
        assertEquals(Arrays.asList("Expense | 350 (140) over the budget | 600 ₽",
                "67 | Food | 233.33 (140) more than usual | 400 ₽",
                "33 | Transport | 50 less than the budget | 200 ₽"), Operations.reportRows(mList));

        // Position 3 is the Food row. Inside it: Groceries 300 / 600 = 50, and Food's own 100 /
        // 600 = 17, which is 66.67 under its usual of 166.67.
        mList.performItemClick(null, 3, 0);
        Taps.settle();
        assertEquals(Arrays.asList("67 | Food | 233.33 (140) more than usual | 400 ₽", "50 | Groceries | 300 ₽",
                "17 | Food (Without subcategories) | 66.67 less than usual | 100 ₽"), Operations.reportRows(mList));
        // the percent of a row selects that category inside Food
        mList.getAdapter().getView(3, null, mList).findViewById(R.id.percent_label).performClick();
        Taps.settle();
        assertEquals(Arrays.asList("50 | Groceries | 300 ₽"), Operations.reportRows(mList));
        back();
        assertEquals("67 | Food | 233.33 (140) more than usual | 400 ₽", Operations.reportRows(mList).get(0));
        back();
        assertEquals(3, Operations.reportRows(mList).size());

        // the month before; its usual is the mean of the three months before it
        fragment(R.id.content_frame).getView().findViewById(R.id.left_button).performClick();
        Taps.settle();
        assertEquals(Arrays.asList("Expense | 550 (550) more than usual | 650 ₽", "77 | Food | 500 ₽",
                "23 | Transport | 50 (50) more than usual | 150 ₽"), Operations.reportRows(mList));

        // by week, by year, by a custom period (the filter's default: this month)
        group(R.id.filter_group_week);
        // Only the operations dated now fall in this week, so the week's total is 600.
        assertEquals("Expense | 600 ₽", Operations.reportRows(mList).get(0));
        assertTrue(Operations.texts(fragment(R.id.content_frame).getView()).contains(new Week(new Date()).day + " "));
        group(R.id.filter_group_year);
        int year = new Month(new Date()).year;
        int earlier = 0;
        // Adds the months before that fall in this year: the month before had 650 (500 + 150), and
        // the two before it had 150 each. In March, for example, that gives 600 + 650 + 150 =
        // 1400.
        for (int i = 1; i <= 3; i++) {
            earlier += new Month(new Date()).periodWithOffset(-i).year == year ? (i == 1 ? 650 : 150) : 0;
        }
        // Spaces are stripped so the check does not depend on how the total is spaced.
        assertEquals("Expense|" + (600 + earlier) + "₽", Operations.reportRows(mList).get(0).replace(" ", ""));
        group(R.id.filter_group_custom);
        assertEquals("Expense | 600 ₽", Operations.reportRows(mList).get(0));
    }

    /** Picks the grouping in the report's filter screen and applies it. */
    private void group(int button) throws InterruptedException {
        // Opens the filter screen from the menu, picks the grouping button and applies it through
        // the toolbar's apply item.
        shadowOf(mActivity).clickMenuItem(R.id.filter_item);
        Taps.settle();
        Fragment filter = fragment(R.id.modal_frame);
        filter.getView().findViewById(button).performClick();
        ((Toolbar) filter.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.apply_item, 0);
        Taps.settle();
    }

    @Test
    public void aCategoryRowOpensItsOperationsOfThatPeriod() throws Exception {
        openReport();
        // Position 4 is the Transport row. Its history must hold only this month's −200 and none
        // of the earlier 150s.
        mList.performItemClick(null, 4, 0);
        Taps.settle();
        Fragment history = fragment(R.id.modal_frame);
        assertTrue(history instanceof TagHistoryFragment);
        String shown = Operations.texts(history.getView());
        assertTrue(shown, shown.startsWith("Transport") && shown.contains("−200 ₽") && !shown.contains("150"));
    }
}
