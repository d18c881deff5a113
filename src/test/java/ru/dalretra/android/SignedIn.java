package ru.dalretra.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.User;
import ru.dalretra.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in profile stored the way the app stores one after its first sync: token and login, the user row as the
 * server sends it, a cash account and the debt account, a server timestamp. The server address points at a closed
 * local port unless a test sets its own.
 */
public class SignedIn {

    public static final long USER_ID = 1001;

    /** A user paid for the next 30 days, with RUB (instrument 1) and 1000 in cash. */
    public static void profile() throws Exception {
        profile(ZenDate.getUnixTimestamp() + 30 * 24 * 3600L);
    }

    public static void profile(Long paidTill) throws Exception {
        wakeEventBus();
        DalreTra.getSettings().edit().putString(DalreTraAPI.SERVER_URL_KEY, "http://127.0.0.1:9").commit();
        OAuthUtils.setAccessToken("token");
        OAuthUtils.setUserLogin("user");
        long now = ZenDate.getUnixTimestamp();
        ObjectTable.importRow(User.class, new JSONObject().put("id", USER_ID).put("login", "user")
                .put("currency", 1).put("changed", now).put("paidTill", paidTill == null ? JSONObject.NULL : paidTill));
        account("Cash", Account.TYPE_CASH, "1000");
        account("Debts", Account.TYPE_DEBT, "0");
        OAuthUtils.setLastServerTimestamp(now);
        OAuthUtils.resetLastClientTimestamp(now);
        Profile.reload();
    }

    /**
     * Robolectric drops the main looper's messages at the end of a test. When the app's event bus had one there for
     * its main-thread subscribers, it would wait for it forever and deliver no onEventMainThread in the tests that
     * follow; it gets a new one here.
     */
    private static void wakeEventBus() throws ReflectiveOperationException {
        Field field = EventBus.class.getDeclaredField("mainThreadPoster");
        field.setAccessible(true);
        Handler poster = (Handler) field.get(DalreTra.getEventBus());
        Field active = poster.getClass().getDeclaredField("handlerActive");
        active.setAccessible(true);
        if (active.getBoolean(poster))
            poster.sendMessage(poster.obtainMessage());
    }

    public static String account(String title, String type, String balance) throws Exception {
        String id = UUID.randomUUID().toString();
        ObjectTable.importRow(Account.class, new JSONObject().put("id", id).put("title", title).put("type", type)
                .put("instrument", 1).put("user", USER_ID).put("balance", balance).put("startBalance", balance)
                .put("inBalance", true).put("changed", ZenDate.getUnixTimestamp()));
        return id;
    }

    /**
     * Starts the replacement server, points the app at it, registers the user "user" (password "secret") and signs
     * the app in through its own register call and first sync.
     */
    public static ApiServer onServer() {
        ApiServer server = ApiServer.start();
        DalreTra.getSettings().edit().putString(DalreTraAPI.SERVER_URL_KEY, server.url()).commit();
        String[] result = {null, null};
        DalreTraAPI.register("user", "secret", null, new DalreTraAPI.SignInListener() {
            @Override
            public void onCompleted(String error, DalreTraAPI.UserData userData) {
                result[0] = "done";
                result[1] = error;
            }
        });
        until(() -> result[0] != null);
        if (result[1] != null)
            throw new IllegalStateException(result[1]);
        Profile.reload();
        return server;
    }

    /**
     * Stops the server once the app's work on it has ended: a sync started by a screen and the background thread's
     * tasks would otherwise run on into the next test.
     */
    public static void stop(ApiServer server) {
        if (server == null)
            return;
        sync();
        boolean[] idle = {false};
        DalreTra.runInBackground(() -> idle[0] = true);
        until(() -> idle[0]);
        server.stop();
    }

    /** Runs one sync through DalreTraAPI.sync(listener) to its end; returns the error text shown, or null. */
    public static String sync() {
        String[] result = {null, null};
        DalreTraAPI.sync(new DalreTraAPI.SignInListener() {
            @Override
            public void onCompleted(String error, DalreTraAPI.UserData userData) {
                result[0] = "done";
                result[1] = error;
            }
        });
        until(() -> result[0] != null);
        return result[1];
    }

    /**
     * Stamps are whole seconds: a change made in the second a sync starts counts as unsent after it (and is sent
     * again). Waits for the next second, so that a sync started now covers the changes made so far.
     */
    public static void nextSecond() {
        long now = ZenDate.getUnixTimestamp();
        while (ZenDate.getUnixTimestamp() == now) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types into an input as a user does: it takes the focus first, so the one before loses it. */
    public static void type(Activity activity, int id, String text) {
        android.widget.EditText input = activity.findViewById(id);
        input.requestFocus();
        input.setText(text);
    }

    /** The message of the dialog on screen, or null. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper's posted work until the condition holds; fails after 20 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
