/*
 * Runs the bank plugin's import against the replacement server with a login that makes the test
 * bank ask for a code sent by SMS, and checks that an incoming SMS fills that code into the
 * plugin's dialog and the import then ends.
 */
package ru.dalretra.android.zenplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.sms.Inbox;
import ru.dalretra.server.PluginHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmsCodeTest {

    @After
    public void stop() {
        // Plugins.stop does nothing when no server was started, so teardown still works for a test
        // that failed before Plugins.onServer.
        Inbox.finish();
        Plugins.stop();
    }

    /** The test bank's plugin asks for the code it sent by SMS; the SMS that arrives fills it in. */
    @Test
    public void aPasswordSmsFillsTheBankPluginsCodeDialog() throws Exception {
        Plugins.onServer();
        Inbox.formats(Plugins.server);
        // A second sync follows Inbox.formats so that the app receives what that call set up on
        // the server; Plugins.onServer has already synced once.
        SignedIn.sync();
        Inbox.install();
        String uid = Plugins.connection(PluginHandler.LOGIN_WITH_CODE);
        // Both card numbers are bound to the connection, so the import can place the bank's
        // operations without the dialog for unknown accounts that Plugins.accountDialog waits for.
        Plugins.bankAccount("My card", "4276", uid);
        Plugins.bankAccount("My savings", "8800", uid);
        Activity main = RunApp.start();
        Plugins.rowButton(main, R.id.bank_connection_button).performClick();
        SignedIn.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // The SMS arrives only after the code dialog is showing, so the filled field proves the
        // incoming message reached the open dialog.
        Inbox.receive("900", "Пароль для входа в Сбербанк Онлайн: " + PluginHandler.CODE + ". Никому не сообщайте его.");

        assertEquals(PluginHandler.CODE, ((EditText) dialog.findViewById(R.id.code_text)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Plugins.untilImported(uid);
        // A confirm request answered with 200 in the run's log shows that the filled code went to
        // the server and was accepted.
        assertTrue(ZenPluginHandler.getLastRunInfo(uid).log.contains("/bank/confirm 200"));
        // An empty result means no message is left in sms_table once the run is over.
        assertEquals("", Inbox.rows("SELECT * FROM sms_table"));
    }
}
