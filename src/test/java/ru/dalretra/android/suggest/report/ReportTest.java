/*
 * Covers report periods and the month report. Month, Week, Year and CustomPeriod are checked as
 * they snap a date to their start, shift by their own length and count offsets, and periods are
 * checked as they become SQL date predicates. A month of outcomes with a category tree and budgets
 * is then loaded the way the report screen loads it. Its totals, budgets, means of the earlier
 * months, pie angles and bubble sizes are compared with hand-worked numbers. The last test checks
 * that the bubble chart gives up when D3 never answers.
 */
package ru.dalretra.android.suggest.report;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.dalretra.android.SignedIn;
import ru.dalretra.android.fragments.Operations;
import ru.dalretra.android.suggest.CustomPeriod;
import ru.dalretra.android.suggest.Month;
import ru.dalretra.android.suggest.Period;
import ru.dalretra.android.suggest.Week;
import ru.dalretra.android.suggest.Year;
import ru.dalretra.android.suggest.report.tagreport.TagGroup;
import ru.dalretra.android.tableobjects.Budget;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.widget.BubbleChart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Takes a 1-based month; GregorianCalendar counts months from 0, hence month - 1.
     */
    private static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    @Test
    public void periodsSnapToTheirStartAndMoveByTheirLength() {
        Month march = new Month(day(2024, 3, 15));
        assertEquals("2024-03-01", march.toString());
        assertEquals(new Month(day(2024, 2, 10)), march.periodWithOffset(-1));
        assertEquals(-1, march.periodWithOffset(-1).offsetFromPeriod(march));
        // Ten months after March 2024 is January 2025, and a Month built from any day in it is
        // equal to that period.
        assertEquals(new Month(day(2025, 1, 31)), march.periodWithOffset(10));
        assertEquals("2024-03-11", new Week(day(2024, 3, 17)).toString()); // Sunday: the week from Monday
        // 25 March starts its own week and 13 March lies in the week from 11 March, so the two
        // weeks are 2 apart.
        assertEquals(2, new Week(day(2024, 3, 25)).offsetFromPeriod(new Week(day(2024, 3, 13))));
        assertEquals("2023-01-01", new Year(day(2024, 3, 15)).periodWithOffset(-1).toString());
        // a custom period counts both days: 1-7 March is 7 days long
        CustomPeriod week = new CustomPeriod(day(2024, 3, 1), day(2024, 3, 7));
        // Shifting by one moves the period by its own 7-day length.
        assertEquals(new CustomPeriod(day(2024, 3, 8), day(2024, 3, 14)), week.periodWithOffset(1));
        // getCustomPeriod finds the shifted copy that contains the date: 10 March lies in 8 to 14
        // March.
        assertEquals(new CustomPeriod(day(2024, 3, 8), day(2024, 3, 14)), Period.getCustomPeriod(week, day(2024, 3, 10)));
        // 29 February lies one length back, in 23 to 29 February of the leap year.
        assertEquals(new CustomPeriod(day(2024, 2, 23), day(2024, 2, 29)), Period.getCustomPeriod(week, day(2024, 2, 29)));
        // 1 March minus 3 × 7 days is 9 February, so the one-day period on that date is offset 3.
        assertEquals(3, week.offsetFromPeriod(new CustomPeriod(day(2024, 2, 9), day(2024, 2, 9))));
        // Each period becomes a half-open date range, and the ranges are joined with OR.
        assertEquals("((date >= '2024-03-01' AND date < '2024-04-01') OR (date >= '2024-05-01' AND date < '2024-06-01'))",
                TransactionFilter.getPredicateForPeriods(march, march.periodWithOffset(2)));
    }

    @Test
    public void aMonthsReportSumsCategoriesDrawsThemAndComparesThemWithBudgetOrTheMean() throws Exception {
        SignedIn.profile();
        String cash = Operations.cash();
        String food = Operations.tag("Food", null);
        // Groceries is a child of Food. This month holds Food 100, Groceries 300 and Transport
        // 200; the month before holds Food 200 and the one before that Groceries 600.
        String groceries = Operations.tag("Groceries", food);
        String transport = Operations.tag("Transport", null);
        Month month = new Month(new Date());
        Operations.outcome(cash, food, "100", month.toDate(), null);
        Operations.outcome(cash, groceries, "300", month.toDate(), null);
        Operations.outcome(cash, transport, "200", month.toDate(), null);
        Operations.outcome(cash, food, "200", month.periodWithOffset(-1).toDate(), null);
        Operations.outcome(cash, groceries, "600", month.periodWithOffset(-2).toDate(), null);
        // Transport gets an unlocked budget of 250, and the whole month a locked total of 1000.
        budget(transport, "250", false);
        budget(null, "1000", true);

        // as the report screen loads a month: the month and the three before it
        TransactionFilter filter = new TransactionFilter();
        filter.type = MoneyObject.Direction.outcome;
        filter.setDefaultAccounts();
        Report report = new Report(filter, 3);
        // Data for the month and the three before it is fetched first; the month's budget and the
        // auto limit come next, before any report is read.
        report.fetchData(TransactionFilter.getPredicateForPeriods(month, month.periodWithOffset(-1), month.periodWithOffset(-2), month.periodWithOffset(-3)));
        report.fetchBudget(TransactionFilter.getPredicateForPeriods(month));
        report.calculateAutoLimit(month, null);
        Report current = report.get(month);
        // Fills pieItems and bubbleItems, which the asserts below read.
        current.calculateItems();

        // 100 + 300 + 200 = 600.
        assertEquals(600, current.total.intValue());
        assertEquals(1000, current.getBudget().intValue()); // the locked total budget stands for the month
        // Food at the top level totals 400. With the parent set, its children split that into
        // Groceries 300 and Food itself 100.
        Report foodReport = report.get(month, new TagGroup(food));
        TagGroup groceriesInFood = new TagGroup(groceries);
        groceriesInFood.parent = new TagGroup(food);
        TagGroup foodItself = new TagGroup(food);
        foodItself.parent = new TagGroup(food);
        assertEquals(300, ((Report) report.get(month, groceriesInFood)).total.intValue());
        assertEquals(100, ((Report) report.get(month, foodItself)).total.intValue());
        assertNull(report.get(month, new TagGroup(groceries))); // not a category of the month's top level
        // the means of the three months before: Food (200 + 600) / 3, Groceries 600 / 3, Food itself 200 / 3
        assertEquals(266.67, foodReport.tagDynamicsMean.doubleValue(), 0.005);
        assertEquals(200, ((Report) report.get(month, groceriesInFood)).tagDynamicsMean.doubleValue(), 0.005);
        assertEquals(66.67, ((Report) report.get(month, foodItself)).tagDynamicsMean.doubleValue(), 0.005);
        // Transport's own budget of 250 is what its report compares against.
        assertEquals(250, ((Report) report.get(month, new TagGroup(transport))).getBudget().intValue());
        assertNull(((Report) report.get(month, new TagGroup(transport))).tagDynamicsMean); // it has a budget

        // the pie: Food 400 of 600 is two thirds of the circle, Groceries three quarters of it; Transport the rest
        assertEquals(food, current.pieItems[0].id);
        assertArrayEquals(new double[]{0, 4 * Math.PI / 3, 0, Math.PI, Math.PI, 4 * Math.PI / 3, 4 * Math.PI / 3, 2 * Math.PI},
                new double[]{current.pieItems[0].startAngle, current.pieItems[0].endAngle,
                        current.pieItems[0].items[0].startAngle, current.pieItems[0].items[0].endAngle,
                        current.pieItems[0].items[1].startAngle, current.pieItems[0].items[1].endAngle,
                        current.pieItems[1].startAngle, current.pieItems[1].endAngle}, 1e-6);
        // the bubbles: sizes 1..8 from the smallest to the largest total
        for (BubbleChartItem bubble : current.bubbleItems) {
            // Food has the largest total, so its bubble is 8, and Transport, the only other
            // category, is 1.
            assertEquals(bubble.id.equals(food) ? 8 : 1, bubble.value, 1e-9);
        }
    }

    /**
     * A null tag makes a total budget for the current month; lock sets outcomeLock.
     */
    private static void budget(String tag, String outcome, boolean lock) throws Exception {
        Budget budget = new Budget();
        budget.date = new Month(new Date()).toDate();
        budget.tag = tag;
        budget.total = tag == null;
        budget.outcome = new BigDecimal(outcome);
        budget.outcomeLock = lock;
        budget.user = SignedIn.USER_ID;
        Operations.save(budget);
    }

    /**
     * The 30-second timeout fails the test instead of letting it hang if getDrawItems never
     * returns.
     */
    @Test(timeout = 30000)
    public void theBubbleChartGivesUpWhenD3NeverAnswers() {
        BubbleChart.Item[] items = {new BubbleChart.Item(), new BubbleChart.Item()};
        assertNull(new BubbleChart(RuntimeEnvironment.getApplication()).getDrawItems(items, 100, 100, 0));
    }
}
