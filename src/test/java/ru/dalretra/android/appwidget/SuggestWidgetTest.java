/*
 * Tests the two home-screen widgets by creating them through the shadow AppWidgetManager and
 * clicking views of the remote layouts it inflates. runServices drains every service start the app
 * has recorded, runs each through SuggestWidget.UpdateService's create and startCommand, and then
 * idles the main looper so the widget views are filled in. The balance widget test checks the
 * masking and unmasking of the sum, cycling to the next account, and the plus button opening the
 * transaction editor. The plus widget test checks only that the editor opens, on an expense.
 */
package ru.dalretra.android.appwidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.EditTransactionActivity;
import ru.dalretra.android.holders.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SuggestWidgetTest {

    /** Runs the service starts the widgets asked for, as Android would. */
    static void runServices(Application app) {
        Intent intent;
        // Loops until no recorded start is left, so starts queued while earlier ones run are
        // handled too.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            Robolectric.buildService(SuggestWidget.UpdateService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theBalanceWidgetShowsAndHidesAnAccountsBalanceCyclesAccountsAndAddsAnExpenseOnIt() throws Exception {
        SignedIn.profile();
        RunApp.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // One widget is requested, so the returned id array holds exactly one entry.
        int id = widgets.createWidgets(SuggestWidget.class, R.layout.suggest_widget, 1)[0];
        // The widget's content comes from the service starts it recorded, so they are run before
        // any text is read.
        runServices(app);
        // the in-balance accounts by title: Cash, Debts
        assertEquals("Cash", Dashboard.text(widgets.getViewFor(id), R.id.text_label));
        assertEquals("1 000 ₽", Dashboard.text(widgets.getViewFor(id), R.id.sum_label));
        // a tap on the sum hides it at once, the next shows it again (for five seconds)
        widgets.getViewFor(id).findViewById(R.id.sum_label).performClick();
        // Each click is followed by idling so the widget's updated views are in place when
        // getViewFor is read again.
        shadowOf(Looper.getMainLooper()).idle();
        // A masked sum reads as five asterisks in place of the amount.
        assertEquals("*****", Dashboard.text(widgets.getViewFor(id), R.id.sum_label));
        widgets.getViewFor(id).findViewById(R.id.sum_label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 000 ₽", Dashboard.text(widgets.getViewFor(id), R.id.sum_label));
        // the title goes on to the next account
        widgets.getViewFor(id).findViewById(R.id.text_label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Debts", Dashboard.text(widgets.getViewFor(id), R.id.text_label));
        // The next account in title order is Debts, and its balance is zero.
        assertEquals("0 ₽", Dashboard.text(widgets.getViewFor(id), R.id.sum_label));

        View plus = widgets.getViewFor(id).findViewById(R.id.plus_button);
        plus.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The plus button's click starts the transaction editor, and its intent is read from the
        // application's recorded activity starts.
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditTransactionActivity.class.getName(), editor.getComponent().getClassName());
    }

    @Test
    public void thePlusWidgetOpensTheEditorOfANewExpense() throws Exception {
        SignedIn.profile();
        RunApp.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget and starting the app record earlier activity starts; the loop after
        // this line drains them so that the next read is the plus button's intent.
        int id = widgets.createWidgets(PlusWidget.class, R.layout.plus_widget, 1)[0];
        while (shadowOf(app).getNextStartedActivity() != null) ;
        widgets.getViewFor(id).findViewById(R.id.plus_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertNotNull(editor);
        assertEquals(EditTransactionActivity.class.getName(), editor.getComponent().getClassName());
        // the editor opens on an expense
        assertNotNull(RunApp.start(editor).findViewById(R.id.sum));
    }
}
