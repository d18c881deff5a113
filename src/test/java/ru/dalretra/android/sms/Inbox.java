package ru.dalretra.android.sms;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import ru.dalretra.android.SignedIn;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's SMS side for tests: the inbox as the content provider content://sms (a table inbox(_id, address, date
 * in ms, body) that passes the app's sortOrder, with its LIMIT/OFFSET, on to SQLite), the SMS_RECEIVED broadcast
 * with GSM SMS-DELIVER pdus, and the bank formats of the server's data file; helpers to read the screen and tables.
 */
public class Inbox extends ContentProvider {

    public static final String FORMATS = "stubs/ru/dalretra/server/sms-formats.json";
    private static SQLiteDatabase db;

    /**
     * The app signed in on the replacement server and synced after the server took in its bank formats; the inbox
     * registered and the SMS permissions granted.
     */
    public static ApiServer onServer() {
        ApiServer server = SignedIn.onServer();
        formats(server);
        SignedIn.sync();
        install();
        return server;
    }

    /** Registers the inbox and grants the SMS permissions. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, body TEXT)");
        Robolectric.setupContentProvider(Inbox.class, "sms");
    }

    /** Gives the server the bank formats of its data file: reference rows sent to every user in the next sync. */
    public static void formats(ApiServer server) {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(FORMATS)), StandardCharsets.UTF_8));
            for (Iterator<String> tables = data.keys(); tables.hasNext(); ) {
                String table = tables.next();
                server.addRows(table, data.getJSONArray(table));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void add(String sender, String text, long millis) {
        ContentValues cv = new ContentValues();
        cv.put("address", sender);
        cv.put("date", millis);
        cv.put("body", text);
        db.insert("inbox", null, cv);
    }

    /** A bank card account of the company with the card number, as the sync stores one. */
    public static String card(Long company, String syncID, String balance, boolean sms) throws Exception {
        String id = UUID.randomUUID().toString();
        ObjectTable.importRow(Account.class, new JSONObject().put("id", id).put("title", "Card " + syncID)
                .put("type", Account.TYPE_CCARD).put("instrument", 1).put("user", Profile.getUserId())
                .put("balance", balance).put("startBalance", balance).put("inBalance", true).put("company", company == null ? JSONObject.NULL : company)
                .put("syncID", syncID).put("enableSMS", sms).put("enableCorrection", true).put("creditLimit", 0)
                .put("changed", ZenDate.getUnixTimestamp()));
        Profile.reload();
        return id;
    }

    /** Android delivers the SMS_RECEIVED broadcast; each service it starts runs. */
    public static void receive(String sender, String text) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(received(sender, text, System.currentTimeMillis()));
        drain();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null)
            Robolectric.buildService(SMSService.class, service).create().startCommand(0, 1);
        settle();
    }

    /** Rows of a query, columns joined with |, one line each. */
    public static String rows(String sql, String... args) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = WorkWithDataBase.getDb().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++)
                    out.append(i > 0 ? "|" : "").append(c.getString(i));
                out.append('\n');
            }
        }
        return out.toString();
    }

    /** Clicks the clickable view that holds the visible text, once it is shown; false if it isn't within 10 s. */
    public static boolean click(Activity activity, String text) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; drain())
            if (click(activity.getWindow().getDecorView(), text))
                return true;
        return false;
    }

    private static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                if (v.isClickable())
                    return v.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The shown fragment of the class, or null. */
    public static <T> T shown(Activity activity, Class<T> c) {
        return shown(((FragmentActivity) activity).getSupportFragmentManager(), c);
    }

    private static <T> T shown(FragmentManager fm, Class<T> c) {
        for (Fragment f : fm.getFragments()) {
            if (c.isInstance(f) && f.isAdded())
                return c.cast(f);
            T child = f.isAdded() ? shown(f.getChildFragmentManager(), c) : null;
            if (child != null)
                return child;
        }
        return null;
    }

    /** The broadcast Android sends for an SMS that arrives: one UCS2 pdu per 70 characters. */
    public static Intent received(String sender, String text, long millis) {
        int parts = (text.length() + 69) / 70;
        Object[] pdus = new Object[parts];
        for (int i = 0; i < parts; i++)
            pdus[i] = pdu(sender, text.substring(i * 70, Math.min(text.length(), i * 70 + 70)), millis);
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    private static byte[] pdu(String sender, String text, long millis) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);                                    // no SMSC
        out.write(0x04);                                 // SMS-DELIVER
        if (sender.matches("\\d+")) {
            out.write(sender.length());
            out.write(0x81);
            for (int i = 0; i < sender.length(); i += 2)
                out.write((sender.charAt(i) - '0') | (i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF) << 4);
        } else {                                         // a name, in packed GSM 7-bit
            out.write((sender.length() * 7 + 3) / 4);
            out.write(0xD0);
            int acc = 0, bits = 0;
            for (char ch : sender.toCharArray()) {
                acc |= (ch & 0x7F) << bits;
                for (bits += 7; bits >= 8; bits -= 8, acc >>= 8)
                    out.write(acc & 0xFF);
            }
            if (bits > 0)
                out.write(acc);
        }
        out.write(0);                                    // PID
        out.write(0x08);                                 // UCS2
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        int[] stamp = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int v : stamp)
            out.write(v % 10 << 4 | v / 10);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** The threads of the SMS parser, the sync and the app's background work. */
    private static final List<String> THREADS = Arrays.asList("ru.dalretra.android.parsingThread",
            "ru.dalretra.android.SyncThread", "DalreTraBackground");

    /** Runs what the main thread and the app's SMS, sync and background threads have queued, until nothing is left. */
    public static void drain() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (THREADS.contains(t.getName()) && t.isAlive() && ((HandlerThread) t).getLooper() != null)
                    shadowOf(((HandlerThread) t).getLooper()).idle();
        }
    }

    /** Drains for a second and a half, for the work of other threads (tasks, server calls) to come back. */
    public static void settle() {
        long until = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < until) {
            drain();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the work the test started end in the test, delayed steps included. */
    public static void finish() {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("inbox", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
