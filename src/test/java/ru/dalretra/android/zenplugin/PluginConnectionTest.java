/*
 * Drives the bank connection screen against the local test plugin server started by
 * Plugins.onServer. The tests cover downloading and caching the plugin and creating a connection
 * that imports accounts and transactions. They also cover opening the connection from the
 * timeline's company button, and editing, skipping, rerunning and deleting it. Most steps happen
 * off the test thread, so the tests wait with until for results to show up in the database or on
 * screen. Plugins.stop runs after each test.
 */
package ru.dalretra.android.zenplugin;

import android.app.Activity;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.activities.PluginConnectionActivity;
import ru.dalretra.android.tableobjects.WizardNotification;
import ru.dalretra.server.PluginHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalretra.android.zenplugin.Plugins.until;
import static ru.dalretra.android.zenplugin.Plugins.value;

@RunWith(RobolectricTestRunner.class)
public class PluginConnectionTest {

    @After
    public void stop() {
        Plugins.stop();
    }

    @Test
    public void browsesThePluginsCreatesAConnectionAndImports() throws Exception {
        Plugins.onServer();
        String card = Plugins.bankAccount("My card", "4276");
        String savings = Plugins.bankAccount("My savings", "8800");
        Activity main = RunApp.start();
        PluginConnectionActivity activity = Plugins.connect(main, PluginHandler.LOGIN);

        String screen = RunApp.describe(activity);
        assertTrue(screen, screen.contains("Test bank: cards and savings") && screen.contains("Password"));
        File dir = new File(activity.getFilesDir(), "ZenPlugin/testbank");
        // The plugin's files are stored under the app's files directory, in a folder named after
        // the plugin id.
        assertTrue(new File(dir, "index.js.sign").exists() && new File(dir, "DalretraLastModified.txt").exists());
        assertEquals(1, Plugins.bank.downloads);
        assertEquals("testbank", ZenPluginHandler.installPlugin("testbank"));
        // The download count stays at 1, so installing an already installed plugin reuses the
        // files instead of fetching them again.
        assertEquals(1, Plugins.bank.downloads);

        Plugins.saveAndRun(activity);
        // Saving with a run closes the screen; the import goes on without it.
        assertTrue(activity.isFinishing());
        Plugins.untilImported(activity.plugin.uid);
        String uid = activity.plugin.uid;
        // The connection row keeps both the plugin id and the company it was opened for.
        assertEquals(uid, value("SELECT id FROM plugin_connection WHERE pluginID = 'testbank' AND company = ?", "" + PluginHandler.COMPANY));
        // Both bank accounts created beforehand are now linked to the new connection through its
        // uid.
        assertEquals(uid, value("SELECT pluginConnection FROM account WHERE id = ?", card));
        assertEquals(uid, value("SELECT pluginConnection FROM account WHERE id = ?", savings));
        assertEquals("250.5", value("SELECT outcome FROM `transaction` WHERE payee = 'Coffee House' AND outcomeAccount = ?", card));
        assertEquals("5000", value("SELECT balance FROM account WHERE id = ?", card));
        assertEquals("1000", value("SELECT income FROM `transaction` WHERE comment = 'Salary' AND incomeAccount = ?", card));
    }

    @Test
    public void connectsTheBankOfACompanyButtonOnTheTimeline() throws Exception {
        Plugins.onServer();
        // the bank import hint that the first sign-in schedules
        WizardNotification.scheduleNotifications();
        Activity main = RunApp.start();

        // The company button only shows up once the scheduled wizard hint has reached the
        // timeline, so the test waits for it before clicking.
        until(() -> RunApp.describe(main).contains("[button] " + PluginHandler.COMPANY_TITLE));
        Plugins.click(main.getWindow().getDecorView(), PluginHandler.COMPANY_TITLE);
        PluginConnectionActivity activity = (PluginConnectionActivity) Plugins.next(main).get();
        // The screen learns its company from the intent extra. A missing extra would read as 0 and
        // fail this check.
        assertEquals(PluginHandler.COMPANY, activity.getIntent().getLongExtra(PluginConnectionActivity.EXTRA_COMPANY_ID, 0));
        // The preferences are filled in asynchronously after the plugin loads, so the test waits
        // for the login field before reading the screen.
        until(() -> Plugins.preferences(activity) != null && Plugins.preferences(activity).findPreference("login") != null);
        String screen = RunApp.describe(activity);
        assertTrue(screen, screen.contains("Test bank: cards and savings") && screen.contains("Login"));
        assertEquals("testbank", activity.plugin.manifest.id);
    }

    @Test
    public void editsAConnectionSkipsAnAccountRunsAndDeletesIt() throws Exception {
        Plugins.onServer();
        String card = Plugins.bankAccount("My card", "4276");
        String savings = Plugins.bankAccount("My savings", "8800");
        Activity main = RunApp.start();
        PluginConnectionActivity created = Plugins.connect(main, PluginHandler.LOGIN);
        Plugins.saveAndRun(created);
        Plugins.untilImported(created.plugin.uid);
        String uid = created.plugin.uid;

        // the connection row's settings button on the accounts screen
        Plugins.rowButton(main, R.id.settings_button).performClick();
        PluginConnectionActivity activity = (PluginConnectionActivity) Plugins.next(main).get();
        until(() -> Plugins.preferences(activity) != null && Plugins.preferences(activity).findPreference("login") != null);
        String screen = RunApp.describe(activity);
        assertTrue(screen, screen.contains("My card") && screen.contains("My savings") && !screen.contains("Skipped"));

        // skip the savings account (the second account row's cross), save and run again
        ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.skipped_accounts_list))
                .findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.remove_button).performClick();
        // The removed row's account, savings, becomes the first skipped account of the connection.
        assertEquals(savings, ZenPlugin.getSkippedAccounts(uid).get(0).id);
        // The last run's info is kept so that a new run can be detected by object identity.
        ZenPlugin.Info first = ZenPluginHandler.getLastRunInfo(uid);
        Plugins.saveAndRun(activity);
        // The rerun counts as finished only when a different info object is stored and the plugin
        // no longer runs.
        until(() -> ZenPluginHandler.getLastRunInfo(uid) != first && !ZenPlugin.isRunning(uid));

        // the screen again: delete the connection
        Plugins.rowButton(main, R.id.settings_button).performClick();
        PluginConnectionActivity again = (PluginConnectionActivity) Plugins.next(main).get();
        until(() -> Plugins.preferences(again) != null && Plugins.preferences(again).findPreference("login") != null);
        screen = RunApp.describe(again);
        // After the rerun, the skipped savings account is listed below a Skipped heading that
        // follows the card.
        assertTrue(screen, screen.indexOf("My card") < screen.indexOf("Skipped") && screen.indexOf("Skipped") < screen.indexOf("My savings"));
        shadowOf(again).clickMenuItem(R.id.remove_connection);
        until(again::isFinishing);
        // Deleting reports RESULT_REMOVED back to the opener.
        assertEquals(PluginConnectionActivity.RESULT_REMOVED, shadowOf(again).getResultCode());
        // Removal drops the connection row and unlinks its account. It also deletes the
        // connection's sandbox folder named by its uid.
        assertNull(value("SELECT id FROM plugin_connection"));
        assertNull(value("SELECT pluginConnection FROM account WHERE id = ?", card));
        assertFalse(new File(again.getFilesDir(), "ZenPluginSandbox/testbank/" + uid).exists());
    }
}
