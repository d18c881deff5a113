/*
 * Tests a bank transfer made from the dashboard's savings widget. The test first imports a
 * connected card and savings account. It then sets the widget's accounts on its settings screen
 * and enters a sum with cents. After confirming, it checks that the test bank received one
 * transfer and that a matching transaction is written later. The helpers find the widget from its
 * button and pick spinner entries by title.
 */
package ru.dalretra.android.zenplugin;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;
import ru.dalretra.android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.server.PluginHandler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalretra.android.zenplugin.Plugins.until;
import static ru.dalretra.android.zenplugin.Plugins.value;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")  // the dashboard's widgets all on the screen
public class PluginTransferTest {

    @After
    public void stop() {
        Plugins.stop();
    }

    @Test
    public void theSavingsWidgetTransfersThroughTheBank() throws Exception {
        Plugins.onServer();
        String uid = Plugins.connection(PluginHandler.LOGIN);
        String card = Plugins.bankAccount("My card", "4276", uid);
        String savings = Plugins.bankAccount("My savings", "8800", uid);
        Activity main = RunApp.start();
        Plugins.rowButton(main, R.id.bank_connection_button).performClick();
        // The widget only offers the accounts after their import has finished.
        Plugins.untilImported(uid);

        // the savings widget's settings: from the card to the savings
        savingsWidget(main).findViewById(R.id.widget_settings).performClick();
        ActivityController<Activity> controller = Plugins.next(main);
        Activity settings = controller.get();
        // The spinners' adapters are filled asynchronously, so the test waits before selecting.
        until(() -> ((Spinner<?>) settings.findViewById(R.id.income_account)).getAdapter() != null);
        select(settings.findViewById(R.id.outcome_account), "My card");
        // Once the card is chosen as the source, the savings account is expected as the
        // destination.
        assertEquals("My savings", ((Spinner<?>) settings.findViewById(R.id.income_account)).getText().toString());
        shadowOf(settings).clickMenuItem(R.id.save_item);
        Plugins.back(controller, main);

        // another sum, with cents
        View widget = savingsWidget(main);
        widget.findViewById(R.id.other_sum_button).performClick();
        ((EditText) widget.findViewById(R.id.sum_field)).setText("150.75");
        // Confirming the sum opens a confirmation dialog, whose positive button sends the
        // transfer.
        widget.findViewById(R.id.ok_button).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        until(() -> widget.findViewById(R.id.success_message).isShown());
        // The bank receives exactly one transfer, using its own account ids and the sum as a
        // number with cents.
        assertEquals("{\"from\":\"card1\",\"to\":\"save1\",\"sum\":150.75}", Plugins.bank.transfers.toString().replace("[", "").replace("]", ""));
        // the transfer is written five seconds later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        until(() -> value("SELECT id FROM `transaction` WHERE outcomeAccount = ? AND incomeAccount = ? AND outcome = '150.75'", card, savings) != null);
    }

    /** The savings widget on the dashboard. */
    private static View savingsWidget(Activity main) throws InterruptedException {
        // Starts at the widget's sum button and climbs parents until it reaches a view that also
        // contains the settings button, which is the widget itself.
        View widget = Plugins.rowButton(main, R.id.other_sum_button);
        while (widget.findViewById(R.id.widget_settings) == null)
            widget = (View) widget.getParent();
        return widget;
    }

    private static void select(Spinner<?> spinner, String title) {
        // Every entry whose text equals the title is selected, so the last match wins. If nothing
        // matches, the selection stays unchanged.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(title))
                spinner.setSelection(i);
        }
    }
}
