/*
 * Robolectric test of the short report that appears after an expense is saved, and of the report's
 * setting. `saveExpense` goes from the timeline's "+" to the transaction editor, enters the sum
 * and saves, calling `Dashboard.settle` after each step so that pending work runs. The test keeps
 * the main screen's ActivityController so it can run that screen's lifecycle by hand. Those
 * lifecycle calls are how the main screen gets to react after the editor has closed.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.EditTransactionActivity;
import ru.dalretra.android.activities.EnterActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.holders.Dashboard;
import ru.dalretra.android.support.ZenDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class ShortReportFragmentTest {

    /** From the timeline's "+", an expense of the sum saved in the editor; returns the editor. */
    static FragmentActivity saveExpense(MainActivity main, String sum) throws Exception {
        // clickMenuItem returns whether the item was handled, so a "+" that does nothing fails
        // here.
        assertTrue(shadowOf(main).clickMenuItem(R.id.plus_item));
        // The editor is launched from the intent that the main screen started.
        FragmentActivity edit = (FragmentActivity) RunApp.start(Dashboard.started(main, EditTransactionActivity.class));
        Dashboard.settle();
        ((EditText) edit.findViewById(R.id.sum)).setText(sum);
        // Saving either shows the short report inside the editor or closes the editor, depending
        // on the report's mode.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.save_item));
        Dashboard.settle();
        return edit;
    }

    @Test
    public void afterAnExpenseTheShortReportShowsTheMonthsSpendingAndItsSettingChoosesNever() throws Exception {
        SignedIn.profile();
        // the app's start (RunApp.start()), keeping the main screen's controller to run its lifecycle
        Activity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        Dashboard.settle();
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class,
                Dashboard.started(enter, MainActivity.class)).setup();
        MainActivity main = back.get();
        // An operation of 100 dated the first day of this month, so the month's spending is
        // already 100 before the editor is used.
        Dashboard.op(Dashboard.cash(), "0", "100", ZenDate.getFirstDayOfMonth(new Date()), null);
        Dashboard.settle();

        FragmentActivity edit = saveExpense(main, "250");
        // After saving in "always" mode, the report sits in the editor's modal_frame.
        ShortReportFragment report = (ShortReportFragment) edit.getSupportFragmentManager().findFragmentById(R.id.modal_frame);
        // The expense was saved without a category, so the report's title is the no-category
        // label.
        assertEquals(edit.getString(R.string.tag_noCategory), Dashboard.text(report.getView(), R.id.title_label));
        assertEquals("350 ₽", Dashboard.text(report.getView(), R.id.sum_label)); // 100 + 250 this month

        // its settings: "always" is the default; "never" is kept
        report.getView().findViewById(R.id.settings_button).performClick();
        Dashboard.settle();
        View settings = edit.getSupportFragmentManager().findFragmentById(R.id.modal_frame).getView();
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_always)).isChecked());
        settings.findViewById(R.id.radio_never).performClick();
        settings.findViewById(R.id.done_button).performClick();
        Dashboard.settle();
        assertEquals(ShortReportSettingsFragment.NEVER, ShortReportSettingsFragment.getMode());
        // Choosing a mode does not close the editor. Only done on the report finishes it.
        assertFalse(edit.isFinishing());
        report.getView().findViewById(R.id.done_button).performClick();
        Dashboard.settle();
        assertTrue(edit.isFinishing());

        // with "never" the editor just closes; the main screen offers the report in its snackbar
        edit = saveExpense(main, "50");
        assertTrue(edit.isFinishing());
        assertNull(edit.getSupportFragmentManager().findFragmentById(R.id.modal_frame));
        // Stopping and restarting the main screen stands in for coming back to it after the editor
        // finishes. That return is when the snackbar offering the report appears.
        back.pause().stop().restart().resume().postResume();
        Dashboard.settle();
        View snackbar = main.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(main.getString(R.string.editTransaction_report), ((android.widget.TextView) snackbar).getText().toString());
        snackbar.performClick();
        Dashboard.settle();
        report = (ShortReportFragment) main.getSupportFragmentManager().findFragmentById(R.id.modal_frame);
        // 100 + 250 + 50 saved this month.
        assertEquals("400 ₽", Dashboard.text(report.getView(), R.id.sum_label));
        // "To the budget" shows the dashboard
        report.getView().findViewById(R.id.budget_button).performClick();
        Dashboard.settle();
        // Another pause and resume lets the main screen show the section the budget button chose.
        // Drawer position 2 is the dashboard.
        back.pause().resume().postResume();
        Dashboard.settle();
        assertEquals(2, main.getSelectedMenuItemPosition());
    }
}
