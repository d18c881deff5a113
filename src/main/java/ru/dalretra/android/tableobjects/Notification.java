/*
 * Models the rows of the "notification" table, where a numeric type code chooses the concrete
 * subclass built by getNotification. Each subclass's calculate first runs the base calculate,
 * which fixes today's date and a quoted SQL date literal in mToday and mTodayStr, and then queries
 * the database or Profile data to decide whether the notification applies. setShown(boolean)
 * depends on those two fields, so it may only run after calculate. The message column holds JSON:
 * performSave fills it through encodeMessage before the base save, and decodeMessage unpacks it
 * through the subclass hooks.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.core.JsonGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.zenplugin.ZenPlugin;
import ru.dalretra.android.zenplugin.ZenPluginHandler;

public abstract class Notification extends DateObject {
    public static final boolean DEBUG = false;
    public static final int TYPE_EXPIRED = 1;
    public static final int TYPE_WIZARD_IMPORT = 2;
    public static final int TYPE_WIZARD_IMPORT_SMS = 3;
    public static final int TYPE_WIZARD_ACCOUNTS = 5;
    public static final int TYPE_WIZARD_TRANSACTIONS = 10;
    public static final int TYPE_WIZARD_ACTUALIZATION = 15;
    public static final int TYPE_WIZARD_PLANNED = 20;
    public static final int TYPE_WIZARD_USERS = 25;

    public static final int TYPE_IMPORTED = 100;
    public static final int TYPE_UNRECOGNIZED = 101;
    public static final int TYPE_RATE_US = 102;

    public Date shown;
    public Integer type;
    public String message;

    protected Date mToday;
    protected String mTodayStr;

    public static String getSQLTable() {
        return "notification";
    }

    @NonNull
    public static <T extends Notification> T getNotification(String id, int type) {
        Notification notification = null;
        switch (type) {
            case TYPE_EXPIRED:
                notification = new ExpiredNotification(id, type);
                break;
            case TYPE_WIZARD_IMPORT:
                notification = new WizardNotification.ImportNotification(id, type);
                break;
            case TYPE_WIZARD_IMPORT_SMS:
                notification = new WizardNotification.ImportSMSNotification(id, type);
                break;
            case TYPE_WIZARD_ACCOUNTS:
                notification = new WizardNotification.AccountsNotification(id, type);
                break;
            case TYPE_WIZARD_TRANSACTIONS:
                notification = new WizardNotification.TransactionsNotification(id, type);
                break;
            case TYPE_WIZARD_ACTUALIZATION:
                notification = new WizardNotification.ActualizationNotification(id, type);
                break;
            case TYPE_WIZARD_PLANNED:
                notification = new WizardNotification.PlannedNotification(id, type);
                break;
            case TYPE_WIZARD_USERS:
                notification = new WizardNotification.UsersNotification(id, type);
                break;
            case TYPE_IMPORTED:
                notification = new ImportedNotification(id, type);
                break;
            case TYPE_UNRECOGNIZED:
                notification = new UnrecognizedNotification(id, type);
                break;
            case TYPE_RATE_US:
                notification = new RateUsNotification(id, type);
                break;
        }
        return (T) notification;
    }

    protected Notification() {
        super();
    }

    /**
     * Sets id and type on a fresh object for getNotification; nothing is loaded from the database
     * here.
     */
    protected Notification(String id, int type) {
        this();
        this.id = id;
        this.type = type;
    }

    protected Notification(String id) throws Exception {
        super(id);
    }

    protected Notification(ContentValues cv) throws Exception {
        super(cv);
    }

    public boolean hasLongCalculations() {
        return false;
    }

    public void calculate() {
        mToday = ZenDate.getDayWithOffset(new Date(), DEBUG ? 0 : 0);
        // The date is wrapped in single quotes so it can be spliced straight into SQL as a
        // literal, as setShown(boolean) and the subclass queries do.
        mTodayStr = "'" + ZenDate.format("_yyyy_-_MM_-_dd_", mToday) + "'";
    }

    public void onClick() {
    }

    @Override
    public void fromCursor(Cursor c) throws Exception {

    }

    @Override
    public void fromContentValues(ContentValues cv) {
        super.fromContentValues(cv);
        type = cvGet(Integer.class, cv, "type");
        shown = cvGet(Date.class, cv, "shown");
        message = cvGet(String.class, cv, "message");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cvPut(cv, "type", type);
        cvPut(cv, "shown", shown);
        cvPut(cv, "message", message);
        return cv;
    }

    @Override
    public void writeToJSON(JsonGenerator g) throws Exception {
    }

    /**
     * Lets the subclass hook fill a JSON object and stores its text only when the hook wrote at
     * least one key, so an empty result keeps the existing message. Any exception clears message.
     */
    public final void encodeMessage() {
        try {
            JSONObject json = new JSONObject();
            encodeMessage(json);
            if (json.length() > 0)
                message = json.toString();
        } catch (Exception ex) {
            message = null;
        }
    }

    /**
     * If message does not parse as JSON, it is left as it is and nothing else runs. Once it
     * parses, message is cleared whether or not the subclass hook throws.
     */
    public final void decodeMessage() {
        if (message != null) {
            JSONObject json;
            try {
                json = new JSONObject(message);
            } catch (Exception e) {
                return;
            }

            try {
                decodeMessage(json);
                message = null;
            } catch (Exception ex) {
                message = null;
            }
        }
    }

    /**
     * The UPDATE runs only when d differs from the current shown value. Only the row is written;
     * the in-memory shown field keeps its old value.
     */
    public void setShown(Date d) {
        if (!ZenUtils.objectEqual(d, shown)) {
            String sql = "UPDATE `" + getSQLTable() + "` SET shown = " + (d != null ? "'" + ZenDate.format("_yyyy_-_MM_-_dd_", d) + "'" : "null") + " WHERE id = '" + id + "'";
            WorkWithDataBase.getDb().execSQL(sql);
        }
    }

    protected void encodeMessage(JSONObject jsonObject) throws Exception {
    }

    protected void decodeMessage(JSONObject jsonObject) throws Exception {
    }

    /**
     * Needs calculate to have run first, because mToday and mTodayStr are read here. The row
     * counts as shown when shown equals today. For example, if shown is today and s is true,
     * nothing is written; if s is false, shown becomes null.
     */
    protected void setShown(boolean s) {
        if (s != mToday.equals(shown)) {
            String sql = "UPDATE `" + Notification.getSQLTable() + "` SET shown = " + (s ? mTodayStr : "null") + " WHERE id = '" + id + "'";
            WorkWithDataBase.getDb().execSQL(sql);
        }
    }

    @Override
    protected boolean shouldRegisterDeletion() {
        return false;
    }

    @Override
    protected Class<? extends ObjectTable> getObjectClass() {
        return Notification.class;
    }

    @Override
    protected void performSave(SQLiteDatabase db) throws Exception {
        // Serialises subclass state into message before the base save writes the row, so the
        // stored message reflects the current fields.
        encodeMessage();
        super.performSave(db);
    }

    /**
     * Notification that counts overdue planned reminders on the current user's accounts.
     */
    public static class ExpiredNotification extends Notification {
        public ExpiredNotification(String id, int type) {
            super(id, type);
        }

        @Override
        public void calculate() {
            super.calculate();
            String user = Profile.getUserAccountsString();
            // Counts reminder markers still in the planned state, dated before today, where either
            // side of the transfer is one of the user's accounts.
            String sql = "SELECT count(*) FROM `reminderMarker` WHERE state = 'planned' AND date < " + mTodayStr + " AND (incomeAccount IN " + user + " OR outcomeAccount IN " + user + ")";
            Cursor c = null;
            try {
                c = WorkWithDataBase.getDb().rawQuery(sql, null);
                c.moveToFirst();
                int count = c.getInt(0);
                if (count > 0)
                    message = ZenUtils.getString(R.string.timeline_showExpired) + " " + count;
                else
                    message = null;
                // Writes today's date into shown when nothing is overdue and clears it otherwise.
                // A failed query is reported, and the cursor is closed either way.
                setShown(count == 0);
            } catch (Exception e) {
                DalreTra.reportException(e);
            } finally {
                if (c != null)
                    c.close();
            }
        }
    }

    /**
     * Notification backed by Profile's list of the last unrecognised SMS messages.
     */
    public static class UnrecognizedNotification extends Notification {
        public Integer count;
        public ArrayList<SMS> smsArray;

        public UnrecognizedNotification(String id, int type) {
            super(id, type);
        }

        @Override
        public void calculate() {
            super.calculate();
            // Calls Profile twice, once for the size and once for the list; shown is set for today
            // when the list is empty.
            count = Profile.getLastUnrecognizedSms().size();
            smsArray = Profile.getLastUnrecognizedSms();
            setShown(count == 0);
        }
    }

    public static class RateUsNotification extends Notification {
        public static final String RATE_US_TIMESTAMP_KEY = "RATE_US_TIMESTAMP_KEY";

        /**
         * Ninety days in milliseconds: 1000 * 60 * 60 * 24 * 90 = 7,776,000,000.
         */
        private static final long TIMESTAMP_DELTA = 1000L * 60 * 60 * 24 * 90;

        public enum State {
            QUESTION, RATE, REASON
        }

        public State state = State.QUESTION;
        /**
         * Start of the current paid period in milliseconds, as computed by getPaymentTimestamp. It
         * stays 1 until calculate runs and becomes -1 when the subscription string cannot be
         * parsed.
         */
        public long paymentTimestamp = 1;

        RateUsNotification(String id, int type) {
            super(id, type);
        }

        @Override
        public void calculate() {
            super.calculate();
            User user = Profile.getUser();
            assert user != null;
            final Long paidTill = user.paidTill;
            // A user without a subscription is marked shown today, which ends the method early.
            if (user.subscription == null) {
                setShown(true);
                return;
            }
            final String subscription = formatSubscription(user.subscription);

            paymentTimestamp = getPaymentTimestamp(paidTill, subscription);

            if (paymentTimestamp > 0) {
                long ratingTimestamp = DalreTra.getSettings().getLong(RATE_US_TIMESTAMP_KEY, 0);
                // A rating stored after the start of the current paid period and less than 90 days
                // old marks the notification shown. Otherwise a previously stored rating moves the
                // state to RATE, and shown is cleared.
                if (ratingTimestamp > paymentTimestamp
                        && ratingTimestamp + TIMESTAMP_DELTA > new Date().getTime()) {
                    setShown(true);
                } else {
                    if (ratingTimestamp > 0) {
                        state = State.RATE;
                    }
                    setShown(false);
                }
            } else {
                setShown(true);
            }
        }

        /**
         * Normalises a subscription name to a count followed by a unit. For example,
         * "Subscription1Months" becomes "subscription1months", then "1months", then "1month".
         * "subscriptionr" is stripped before "subscription", otherwise a leftover "r" would stay
         * at the front.
         */
        private String formatSubscription(String s) {
            s = s.toLowerCase();
            s = s.replace("subscriptionr", "");
            s = s.replace("subscription", "");
            if (s.endsWith("s")) {
                s = s.substring(0, s.length() - 1);
            }
            return s;
        }

        /**
         * Splits the normalised string into its digits and the remaining unit, then steps back
         * from paidTill (seconds, hence * 1000) by that many units. For example, "3month" gives
         * num 3 and target "month", so the result is paidTill minus three months in milliseconds.
         * No digits, a count of zero or an unknown unit leaves the result at -1.
         */
        private long getPaymentTimestamp(Long paidTill, String s) {
            long result = -1;
            int num = -1;
            String content = s.replaceAll("\\D+", "");

            if (content != null && !"".equals(content)) {
                num = Integer.parseInt(s.replaceAll("\\D+", ""));
            }

            String target = s.replace(String.valueOf(num), "");
            if (num > 0) {
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTimeInMillis(paidTill * 1000);
                switch (target) {
                    case "day":
                        gc.add(GregorianCalendar.DAY_OF_YEAR, -num);
                        result = gc.getTime().getTime();
                        break;
                    case "week":
                        gc.add(GregorianCalendar.DAY_OF_YEAR, -7 * num);
                        result = gc.getTime().getTime();
                        break;
                    case "month":
                        gc.add(GregorianCalendar.MONTH, -num);
                        result = gc.getTime().getTime();
                        break;
                    case "year":
                        gc.add(GregorianCalendar.YEAR, -num);
                        result = gc.getTime().getTime();
                        break;
                }
            }
            return result;
        }
    }

    /**
     * Notification listing transactions that were imported recently or changed by the last plugin
     * runs.
     */
    public static class ImportedNotification extends Notification {
        public Set<String> ids;

        public ImportedNotification(String id, int type) {
            super(id, type);
        }

        /**
         * Records the new last-shown timestamp and clears each run's event under the same lock
         * calculate uses. After that, the next calculate only picks up transactions imported
         * later.
         */
        @Override
        public void onClick() {
            MainActivity.setLastShownTimestamp();
            synchronized (ZenPlugin.class) {
                for (ZenPlugin.Info info : ZenPluginHandler.getLastRunInfos()) {
                    info.event = null;
                }
            }
        }

        @Override
        public void calculate() {
            super.calculate();

            // Gathers the ids of transactions inserted or updated by the last plugin runs. These
            // are merged into the query below so they count even without a bank ID or a newer
            // import time.
            Set<String> ids = new HashSet<>();
            synchronized (ZenPlugin.class) {
                for (ZenPlugin.Info info : ZenPluginHandler.getLastRunInfos()) {
                    if (info.event != null) {
                        if (info.event.inserted != null && info.event.inserted.get(Transaction.class) != null) {
                            for (ObjectTable t : info.event.inserted.get(Transaction.class))
                                ids.add(t.id);
                        }
                        if (info.event.updated != null && info.event.updated.get(Transaction.class) != null) {
                            for (ObjectTable t : info.event.updated.get(Transaction.class))
                                ids.add(t.id);
                        }
                    }
                }
            }
            final String accounts = Profile.getUserAccountsString();
            // Selects transactions with no state on the user's accounts that were either imported
            // after the last shown timestamp with a bank ID on either side, or were collected from
            // the plugin events above.
            String sql = "SELECT id FROM `transaction` WHERE state IS NULL AND "
                    + "(incomeAccount IN " + accounts + " OR outcomeAccount IN " + accounts + ") AND "
                    + "((imported > '" + MainActivity.getLastShownTimestamp() + "' AND (incomeBankID IS NOT NULL OR outcomeBankID IS NOT NULL)) "
                    + "OR (id IN " + ZenUtils.joinUids(ids) + "))";

            Cursor c = null;

            try {
                c = WorkWithDataBase.getDb().rawQuery(sql, null);
                // The same set is reused: it is emptied of the plugin ids and refilled with the
                // query result, which then replaces the ids field.
                ids.clear();
                while (c.moveToNext()) {
                    ids.add(ObjectTable.readCursor(String.class, c, 0));
                }
                this.ids = ids;
                setShown(ids.size() == 0);
            } catch (Exception e) {
                DalreTra.reportException(e);
            } finally {
                if (c != null)
                    c.close();
            }
        }
    }
}
