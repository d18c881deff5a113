package ru.dalretra.android.holders.popup;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A monthly expense planned from the form, and its planned rows acted on from their menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderMenuHolderTest {
    private static final String CASH = "SELECT balance FROM `account` WHERE title = 'Cash'";

    private Activity mMain;

    @After
    public void tearDown() {
        Taps.finish();
    }

    private void planMonthly(String sum) throws Exception {
        SignedIn.profile();
        mMain = RunApp.start();
        Activity edit = Taps.open(mMain, "Add");
        Taps.type(edit, R.id.sum, sum);
        Taps.tap(edit, "Repeat");
        Taps.tap(edit, "Month");
        Taps.tap(edit, "Save");
        Taps.tap(edit, "Done");
    }

    /** Scrolls the timeline up to the planned rows (view types 10000-10005); returns the nearest one. */
    private View scrollToPlanned() {
        RecyclerView list = (RecyclerView) mMain.findViewById(R.id.recycler_view);
        list.scrollBy(0, -300);
        Taps.settle();
        View nearest = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            int type = list.getChildViewHolder(list.getChildAt(i)).getItemViewType();
            if (type >= 10000 && type < 10006) {
                nearest = list.getChildAt(i);
            }
        }
        return nearest;
    }

    private static String rows(String sql) {
        StringBuilder out = new StringBuilder();
        for (String[] row : Taps.rows(sql)) {
            out.append(Arrays.toString(row));
        }
        return out.toString();
    }

    @Test
    public void plansAMonthlyExpenseWithItsMarkers() throws Exception {
        planMonthly("300");

        assertEquals("[month, 1, 0, 1]", rows("SELECT interval, step, points, startDate = date('now') FROM reminder"));
        assertEquals("13", Taps.value("SELECT count(*) FROM reminderMarker"));
        assertEquals("12", Taps.value("SELECT count(*) FROM reminderMarker WHERE state = 'planned' AND date > date('now')"));
        assertEquals("[300, processed]", rows("SELECT t.outcome, m.state FROM `transaction` t JOIN reminderMarker m "
                + "ON t.reminderMarker = m.id AND m.date = t.date"));
        assertEquals("700", Taps.value(CASH));
        String header = ((TextView) scrollToPlanned().findViewById(R.id.header_label)).getText().toString();
        String screen = RunApp.describe(mMain);
        assertTrue(screen, screen.contains(header + "\n  ?\n  No category\n  Cash") && screen.contains("Planned"));
    }
}
