/*
 * Exercises each way an import of bank data through a plugin can start, and what happens during
 * and after it. Imports can be started from a connection row, from the menu's sync row, and from
 * the "last loaded" reminder. The tests also cover choosing how unknown bank accounts are handled,
 * entering a bank code, a failing login with its log mailed out, a connection whose plugin is
 * gone, and the plugin storage migration at start. Connections are created directly with
 * Plugins.connection and bank accounts are linked by uid, so most tests start without the
 * connection screen. Every test waits with until for background work, and Plugins.stop runs after
 * each one.
 */
package ru.dalretra.android.zenplugin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.UUID;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.zenplugin.preference.ZPEditTextPreference;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.server.PluginHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalretra.android.zenplugin.Plugins.until;
import static ru.dalretra.android.zenplugin.Plugins.value;

@RunWith(RobolectricTestRunner.class)
public class PluginImportTest {

    @After
    public void stop() {
        Plugins.stop();
    }

    @Test
    public void importsFromTheConnectionRowTheMenusSyncRowAndTheReminder() throws Exception {
        Plugins.onServer();
        String uid = Plugins.connection(PluginHandler.LOGIN);
        String card = Plugins.bankAccount("My card", "4276", uid);
        Plugins.bankAccount("My savings", "8800", uid);
        Activity main = RunApp.start();

        // one connection: its row's sync button
        Plugins.rowButton(main, R.id.bank_connection_button).performClick();
        // The card's balance is read only after the import for this uid has finished.
        Plugins.untilImported(uid);
        assertEquals("5000", value("SELECT balance FROM account WHERE id = ?", card));
        until(() -> RunApp.describe(main).contains("Coffee House"));

        // all of them: the menu's sync row syncs, imports, then syncs again
        ZenPlugin.Info before = ZenPluginHandler.getLastRunInfo(uid);
        main.findViewById(R.id.sync_layout).performClick();
        // The sync icon showing again marks the end of the combined sync, import and second sync.
        until(() -> ZenPluginHandler.getLastRunInfo(uid) != before && main.findViewById(R.id.sync_icon).getVisibility() == android.view.View.VISIBLE);
        // The imported transaction must also reach the server's copy of the user's transactions,
        // which shows the final sync ran.
        until(() -> Plugins.server.rows("user", "transaction").toString().contains("Coffee House"));
        // Exactly two transactions carry a bank id, so the second import added no duplicates.
        assertEquals("2", value("SELECT count(*) FROM `transaction` WHERE incomeBankID IS NOT NULL"));

        // the reminder: the last import was four days ago
        ZenPlugin.Info second = ZenPluginHandler.getLastRunInfo(uid);
        // Moves the connection's last import back 4 × 86400 = 345600 seconds, which is four days.
        ru.dalretra.android.database.WorkWithDataBase.getDb().execSQL("UPDATE plugin_connection SET timestamp = ?",
                new Object[]{ZenDate.getUnixTimestamp() - 4 * 86400});
        Activity again = RunApp.start();
        // Advances the main looper four seconds, so work posted with a delay of up to that long
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        until(() -> RunApp.describe(again).contains("Bank data were last loaded 4 days ago"));
        // The reminder's snackbar action starts a new import, which the next wait detects through
        // a fresh run info.
        again.findViewById(android.support.design.R.id.snackbar_action).performClick();
        until(() -> ZenPluginHandler.getLastRunInfo(uid) != second && !ZenPlugin.isRunning(uid));
    }

    @Test
    public void addsLinksOrSkipsTheBankAccountsTheAppDoesNotKnow() throws Exception {
        Plugins.onServer();
        // The old card is the only account the app knows before the import, so it is the first
        // item in the link list below.
        String mine = SignedIn.account("Old card", "ccard", "0");
        Activity main = RunApp.start();
        Activity activity = Plugins.connect(main, PluginHandler.LOGIN);
        Plugins.saveAndRun(activity);

        // the card: link it to the old card
        DialogFragment dialog = Plugins.accountDialog();
        assertTrue(RunApp.describe(dialog.getActivity()), ((android.widget.TextView) dialog.getDialog().findViewById(R.id.information))
                .getText().toString().contains("Test Card"));
        // Linking opens a second dialog with a list of the app's accounts. Clicking position 0
        // picks the old card.
        dialog.getDialog().findViewById(R.id.link_to).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // the savings: skip them
        DialogFragment second = Plugins.accountDialog();
        second.getDialog().findViewById(R.id.skip).performClick();

        String uid = ((ru.dalretra.android.activities.PluginConnectionActivity) activity).plugin.uid;
        Plugins.untilImported(uid);
        assertEquals(uid, value("SELECT pluginConnection FROM account WHERE id = ?", mine));
        // The linked account takes over the bank account's number as its sync id.
        assertEquals("4276", value("SELECT syncID FROM account WHERE id = ?", mine));
        // A skipped bank account is never created as an app account and is recorded only in the
        // connection's skipped list.
        assertNull(value("SELECT id FROM account WHERE title = 'Test Savings'"));
        assertEquals("Test Savings", ZenPlugin.getSkippedAccounts(uid).get(0).title);
    }

    @Test
    public void asksForTheBanksCode() throws Exception {
        Plugins.onServer();
        // This login makes the test bank ask for a confirmation code, which the app requests in a
        // framework AlertDialog.
        String uid = Plugins.connection(PluginHandler.LOGIN_WITH_CODE);
        Plugins.bankAccount("My card", "4276", uid);
        Plugins.bankAccount("My savings", "8800", uid);
        Activity main = RunApp.start();

        // by hand
        Plugins.rowButton(main, R.id.bank_connection_button).performClick();
        android.app.AlertDialog dialog = codeDialog();
        assertTrue(RunApp.describe(main), ((android.widget.TextView) dialog.findViewById(R.id.message)).getText().toString().contains("Code from the bank"));
        ((EditText) dialog.findViewById(R.id.code_text)).setText(PluginHandler.CODE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Plugins.untilImported(uid);

        // The run log shows the confirmation request succeeded, which proves the typed code was
        // sent.
        assertTrue(ZenPluginHandler.getLastRunInfo(uid).log.contains("/bank/confirm 200"));
    }

    @Test
    public void showsThePluginsErrorAndSendsTheRunLog() throws Exception {
        Plugins.onServer();
        // A login the test bank does not know makes the plugin fail with a login error.
        String uid = Plugins.connection("nobody");
        Plugins.bankAccount("My card", "4276", uid);
        Activity main = RunApp.start();

        Plugins.rowButton(main, R.id.bank_connection_button).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wrong login or password", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog's positive button sends the run log.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Plugins.idle(50);

        Intent chooser;
        // Other activities may have been started before the chooser, so started intents are
        // drained until the chooser appears.
        do {
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail body carries the plugin's trace of the failed login request.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("[ZP testbank]: [trace] /bank/login 403"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("testbank 1"));
        // A failed run keeps the connection.
        assertEquals(uid, value("SELECT id FROM plugin_connection WHERE id = ?", uid));

        // a connection whose plugin the server no longer has is dropped, not left running
        String gone = UUID.randomUUID().toString();
        ru.dalretra.android.database.WorkWithDataBase.getDb().execSQL("INSERT INTO plugin_connection (id, pluginID) VALUES (?, 'gone')", new Object[]{gone});
        Plugins.bankAccount("Old card", "1111", gone);
        boolean[] done = {false};
        ((MainActivity) main).syncPluginConnection(gone, new Callback() {
            @Override
            public void onCompleted(Object... arguments) {
                done[0] = true;
            }
        });
        until(() -> done[0]);
        assertFalse(ZenPlugin.isRunning(gone));
        assertNull(value("SELECT id FROM plugin_connection WHERE id = ?", gone));
    }

    @Test
    public void migratesThePluginStorageAtStart() throws Exception {
        Plugins.onServer();
        String uid = Plugins.connection(PluginHandler.LOGIN);
        File installed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ZenPlugin/testbank");
        assertTrue(installed.exists());
        // as an older version of the app left them
        DalreTra.getSettings().edit().putInt("ZenPluginVersion", 1).putInt("ZenPluginDataVersion", 1).commit();

        RunApp.start();
        // The migration is done when both settings read 2.
        until(() -> DalreTra.getSettings().getInt("ZenPluginVersion", 1) == 2 && DalreTra.getSettings().getInt("ZenPluginDataVersion", 1) == 2);
        // The migration deletes the installed plugin files, so the next install downloads them
        // again. That makes the count 2: one download when the connection was set up and one now.
        assertTrue(!installed.exists());
        ZenPluginHandler.installPlugin(PluginHandler.PLUGIN);
        assertEquals(2, Plugins.bank.downloads);
        // the connection's settings, written again, still read back
        assertEquals(PluginHandler.LOGIN, ((ZPEditTextPreference) new ZenPlugin(PluginHandler.PLUGIN, uid).getPreferences()
                .getAllPreferences().get("login")).getText());
    }

    /**
     * Waits for the code prompt, which is a framework AlertDialog rather than a support one, and
     * returns it once it is showing.
     */
    private static android.app.AlertDialog codeDialog() {
        until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }
}
