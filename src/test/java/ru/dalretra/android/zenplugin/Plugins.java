package ru.dalretra.android.zenplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.PluginConnectionActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.zenplugin.preference.ZPEditTextPreference;
import ru.dalretra.server.ApiServer;
import ru.dalretra.server.PluginHandler;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app signed in on the replacement server, which offers the test bank plugin, and the steps a user takes on the
 * plugin screens.
 */
public class Plugins {
    static ApiServer server;
    static PluginHandler bank;

    /** Signed in on the server, which offers the test bank plugin (its company row came with a sync). */
    static void onServer() throws Exception {
        server = SignedIn.onServer();
        bank = PluginHandler.register(server);
        SignedIn.sync();
    }

    static void stop() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** Sets up the activity that the given one started last, as Android would. */
    static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        idle(200);
        return controller;
    }

    /** SignedIn.until with a minute's patience: a plugin run goes to the network and runs scripts, slow on a busy machine. */
    static void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; ; i++) {
            try {
                SignedIn.until(condition);
                return;
            } catch (AssertionError e) {
                if (i == 2)
                    throw e;
            }
        }
    }

    /** The finished child closes and the screen under it comes back, as Android does. */
    static void back(ActivityController<?> child, Activity under) throws InterruptedException {
        child.pause().stop().destroy();
        android.app.Instrumentation instrumentation = new android.app.Instrumentation();
        instrumentation.callActivityOnRestart(under);
        instrumentation.callActivityOnStart(under);
        instrumentation.callActivityOnResume(under);
        idle(100);
    }

    /** Runs the main thread's work for ms while the background threads work. */
    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** From the accounts' bank row: picks the test bank and types login and password; the screen before saving. */
    static PluginConnectionActivity connect(Activity main, String login) throws Exception {
        main.findViewById(R.id.zero_state).performClick();
        PluginConnectionActivity activity = (PluginConnectionActivity) next(main).get();
        until(() -> ((ListView) activity.findViewById(R.id.list_view)).getChildCount() > 0);
        ListView list = activity.findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        until(() -> preferences(activity) != null && preferences(activity).findPreference("login") != null);
        setPreference(activity, "login", login);
        setPreference(activity, "password", PluginHandler.PASSWORD);
        return activity;
    }

    static PreferenceFragment preferences(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferences_container);
    }

    /** The shown view with the id (a button of a row or a widget), once it is there. */
    static View rowButton(Activity main, int id) throws InterruptedException {
        View[] found = {null};
        until(() -> (found[0] = shown(main.getWindow().getDecorView(), id)) != null);
        return found[0];
    }

    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown())
            return root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View view = shown(((android.view.ViewGroup) root).getChildAt(i), id);
            if (view != null)
                return view;
        }
        return null;
    }

    /** The view with the id in the row (or card) that shows the text. */
    static View inRow(Activity activity, String text, int id) throws InterruptedException {
        View[] row = {null};
        until(() -> (row[0] = shownText(activity.getWindow().getDecorView(), text)) != null);
        while (row[0].findViewById(id) == null)
            row[0] = (View) row[0].getParent();
        return row[0].findViewById(id);
    }

    private static View shownText(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString()) && root.isShown())
            return root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View view = shownText(((android.view.ViewGroup) root).getChildAt(i), text);
            if (view != null)
                return view;
        }
        return null;
    }

    /** Clicks the shown view under root that shows the text. */
    static void click(View root, String text) {
        shownText(root, text).performClick();
    }

    /** Taps the preference and types the value into its dialog. */
    static void setPreference(Activity activity, String key, String value) throws Exception {
        EditTextPreference preference = (EditTextPreference) preferences(activity).findPreference(key);
        ListView list = preferences(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference)
                list.performItemClick(null, i, i);
        }
        preference.getEditText().setText(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    /** Saves the connection's settings, which runs the import. */
    static void saveAndRun(Activity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.save_item);
        idle(50);
    }

    /** The account dialog the import shows for a bank account the app doesn't know; waits for it. */
    static DialogFragment accountDialog() throws InterruptedException {
        DialogFragment[] found = {null};
        until(() -> {
            if (DalreTra.getCurrentActivity() != null) {
                for (Fragment f : DalreTra.getCurrentActivity().getSupportFragmentManager().getFragments()) {
                    if (f instanceof DialogFragment && f.isResumed() && ((DialogFragment) f).getDialog() != null)
                        found[0] = (DialogFragment) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** An account of the test bank's company with the bank's card number, as the user made it. */
    static String bankAccount(String title, String syncId) throws Exception {
        return bankAccount(title, syncId, null);
    }

    /** The same, bound to the connection. */
    static String bankAccount(String title, String syncId, String uid) throws Exception {
        String id = UUID.randomUUID().toString();
        ObjectTable.importRow(Account.class, new JSONObject().put("id", id).put("title", title).put("type", "ccard")
                .put("instrument", 1).put("user", Profile.getUserId()).put("balance", "0").put("startBalance", "0")
                .put("company", PluginHandler.COMPANY).put("syncID", syncId).put("inBalance", true)
                .put("pluginConnection", uid == null ? JSONObject.NULL : uid).put("changed", ZenDate.getUnixTimestamp()));
        Profile.reload();
        return id;
    }

    /** A connection to the test bank made earlier with this login; its accounts are bound with bankAccount. */
    static String connection(String login) throws Exception {
        ZenPluginHandler.installPlugin(PluginHandler.PLUGIN);
        ZenPlugin plugin = new ZenPlugin(PluginHandler.PLUGIN, UUID.randomUUID().toString());
        ((ZPEditTextPreference) plugin.getPreferences().getAllPreferences().get("login")).setText(login);
        ((ZPEditTextPreference) plugin.getPreferences().getAllPreferences().get("password")).setText(PluginHandler.PASSWORD);
        plugin.savePreferences();
        plugin.getConnection().saveNow();
        return plugin.uid;
    }

    /** Waits for the connection's import to end with its row saved and the bank's operations in the database. */
    static void untilImported(String uid) throws InterruptedException {
        until(() -> !ZenPlugin.isRunning(uid) && value("SELECT id FROM plugin_connection WHERE id = ?", uid) != null
                && value("SELECT count(*) FROM `transaction` WHERE incomeBankID IS NOT NULL").equals("2"));
    }

    /** The first column of the query's first row, or null. */
    static String value(String sql, String... args) {
        try (Cursor cursor = WorkWithDataBase.getDb().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
