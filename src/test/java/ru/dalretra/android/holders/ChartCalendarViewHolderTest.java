/*
 * Robolectric tests of two dashboard cards: the calendar card's daily income and outcome, and the
 * weekly overspending card with its link to a tag report. Both tests open the dashboard with
 * Dashboard.open(), save operations, run the pending work with Dashboard.settle(), and then find
 * the card among the list's children. The tall screen qualifier keeps the cards laid out, because
 * Dashboard.card() only looks at attached children.
 */
package ru.dalretra.android.holders;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.fragments.TagReportFragment;
import ru.dalretra.android.support.ZenDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class ChartCalendarViewHolderTest {

    @Test
    public void theCalendarShowsEachDaysIncomeAndOutcome() throws Exception {
        MainActivity main = Dashboard.open();
        // Today at offset 0, used as the date of today's operations and as the base for yesterday.
        Date today = ZenDate.getDayWithOffset(new Date(), 0);
        // Two outcomes today: 300 + 45 = 345, shown with a minus sign as "−345 ₽".
        Dashboard.op(Dashboard.cash(), "0", "300", today, null);
        Dashboard.op(Dashboard.cash(), "0", "45", today, null);
        // Yesterday's single income of 1000 stays off today's figures.
        Dashboard.op(Dashboard.cash(), "1000", "0", ZenDate.getDayWithOffset(today, -1), null);
        Dashboard.settle();
        View card = Dashboard.card(main, ChartCalendarViewHolder.class).itemView;
        assertEquals("−345 ₽", Dashboard.text(card, R.id.day_outcome_1));
        assertEquals("+0 ₽", Dashboard.text(card, R.id.day_income_1));
        // After the click the same labels show the day before: no outcome, 1 000 income.
        card.findViewById(R.id.left_bottom).performClick();
        assertEquals("−0 ₽", Dashboard.text(card, R.id.day_outcome_1));
        assertEquals("+1 000 ₽", Dashboard.text(card, R.id.day_income_1));
    }

    @Test
    public void theWeeklyCardComparesLastWeekWithTheWeeksBeforeAndOpensItsReport() throws Exception {
        MainActivity main = Dashboard.open();
        String food = Dashboard.tag("Food", false);
        // The week's first day; offsets of −6, −13 and −20 put one food expense in each of the
        // three weeks before this one.
        Date monday = ZenDate.getFirstDayOfWeek(new Date());
        // last week 300; the two weeks before 100 each: mean 100
        Dashboard.op(Dashboard.cash(), "0", "300", ZenDate.getDayWithOffset(monday, -6), food);
        Dashboard.op(Dashboard.cash(), "0", "100", ZenDate.getDayWithOffset(monday, -13), food);
        Dashboard.op(Dashboard.cash(), "0", "100", ZenDate.getDayWithOffset(monday, -20), food);
        Dashboard.settle();
        View card = Dashboard.card(main, OverExpenditureViewHolder.class).itemView;
        // The label shows the excess over the usual: 300 − 100 = 200.
        assertEquals("Expenses this week 200", Dashboard.text(card, R.id.this_week_outcome));
        ViewGroup tags = (ViewGroup) card.findViewById(R.id.tag_container);
        assertEquals(1, tags.getChildCount());
        assertEquals("Food", Dashboard.text(tags.getChildAt(0), R.id.title_label));
        assertEquals("+200", Dashboard.text(tags.getChildAt(0), R.id.sum_label));
        // The excess relative to the usual: 200 / 100 = 200%.
        assertEquals("200%", Dashboard.text(tags.getChildAt(0), R.id.percent_label));

        // Clicking the tag container opens the tag report in the content frame.
        tags.performClick();
        Dashboard.settle();
        Fragment report = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(report instanceof TagReportFragment);
        // the report of last week
        String label = Dashboard.text(report.getView(), R.id.period_label);
        // The report starts on the first day of last week, the week start minus 7 days, followed
        // by a space and the rest of the period.
        assertTrue(label, label.startsWith(ZenDate.format("_d_", ZenDate.getDayWithOffset(monday, -7)) + " "));
    }
}
