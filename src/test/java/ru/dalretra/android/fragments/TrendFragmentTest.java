/*
 * Robolectric test of the trends page. It saves food and transport expenses over three months,
 * opens the page from the menu and reads the bar chart through its data source with bars(). It
 * taps a bar with tap(), which dispatches touches at that bar's centre, and checks that the bar's
 * month is highlighted and the report row is recomputed. Selecting Food's row then limits the bars
 * to Food.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;
import ru.dalretra.android.suggest.Month;
import ru.dalretra.android.widget.BarChart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrendFragmentTest {

    @Test
    public void trendsShowTheMonthsAsBarsAndATappedBarsMonth() throws Exception {
        SignedIn.profile();
        String cash = Operations.cash();
        String food = Operations.tag("Food", null);
        String transport = Operations.tag("Transport", null);
        // The month holding today; periodWithOffset(-1) and (-2) give the two months before it.
        Month month = new Month(new Date());
        // This month: 200 food plus 100 transport, 300 in all.
        Operations.outcome(cash, food, "200", new Date(), null);
        Operations.outcome(cash, transport, "100", new Date(), null);
        // The month before is the largest, 400, and the other bars are scaled against it.
        Operations.outcome(cash, food, "400", month.periodWithOffset(-1).toDate(), null);
        Operations.outcome(cash, food, "100", month.periodWithOffset(-2).toDate(), null);

        Activity activity = RunApp.start();
        // Menu position 4 opens the trends page, which the next lines check.
        Operations.openMenu(activity, 4);
        Fragment trends = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(trends instanceof TrendFragment);
        ListView list = ShellSteps.first(trends.getView(), ListView.class);
        // the pager shows its second page, the list with the charts
        assertEquals(list.getTop(), ShellSteps.first(trends.getView(), VerticalViewPager.class).getScrollY());
        // The list starts below the pager's first page, so the scroll check above is not trivially
        // zero.
        assertTrue(list.getTop() > 0);
        BarChart bars = ShellSteps.first(list, BarChart.class);
        // the last bar is this month; each bar is its month's outcome against the largest (400)
        assertEquals("0.0 0.0 0.0 0.0 0.25 1.0 0.75 *6", bars(bars));

        // the bar of the month before; usual: the mean of as many months before it as there is history before this
        // month, at most 3: (100 + 0) / 2 = 50
        tap(bars, BarChart.COUNT - 2);
        // Expense 400 against a usual 50: 400 − 50 = 350 more, and 350 / 50 = 7, shown as 700.
        assertEquals("Expense | 350 (700) more than usual | 400 ₽", Operations.reportRows(list).get(0));
        // Heights do not change; only the highlight moves from bar 6 to bar 5.
        assertEquals("0.0 0.0 0.0 0.0 0.25 1.0 0.75 *5", bars(bars));

        // Food's percent selects Food: the bars follow it
        list.getAdapter().getView(3, null, list).findViewById(R.id.percent_label).performClick();
        Taps.settle();
        // With only Food counted, this month is 200 / 400 = 0.5; the other months held food alone
        // and keep their heights.
        assertEquals("0.0 0.0 0.0 0.0 0.25 1.0 0.5 *5", bars(bars));
    }

    /** The bars' heights as the chart reads them, and the highlighted bar. */
    private static String bars(BarChart chart) {
        BarChart.DataSource source = chart.getDataSource();
        // Values are read only after prepareValues(), which the chart's own drawing path would
        // otherwise trigger.
        source.prepareValues();
        StringBuilder out = new StringBuilder();
        int highlighted = -1;
        for (int i = 0; i < BarChart.COUNT; i++) {
            out.append(source.getValue(i)).append(' ');
            // Keeps the last highlighted index; −1 when no bar is highlighted.
            highlighted = source.isHighlighted(i) ? i : highlighted;
        }
        return out.append('*').append(highlighted).toString();
    }

    private static void tap(View chart, int bar) throws InterruptedException {
        // Centre of bar's column within the padded width: content width × (bar + 0.5) / COUNT, so
        // bar 5 of 7 sits at 5.5/7 of it, right of the left padding.
        float x = chart.getPaddingLeft() + (chart.getWidth() - chart.getPaddingLeft() - chart.getPaddingRight()) * (bar + 0.5f) / BarChart.COUNT;
        // Vertical centre; only x selects the bar.
        float y = chart.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same time and point make a plain tap, with no time for a long press.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the chart and report redraw for the new month before the caller reads them.
        Taps.settle();
    }
}
