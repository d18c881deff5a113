/*
 * Represents one scheduled occurrence of a reminder, stored in the reminderMarker table with a
 * date and a state such as planned, processed or deleted. During import, onBeforeImportObject
 * matches each incoming row to a local one and records its id under its reminder. onImportTable
 * then deletes the local markers the import did not contain. Processing turns a marker into a
 * saved transaction linked back by id. updateBadgeCount counts today's planned markers on the
 * user's accounts and shows that number as the app badge.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.BadgeUtils;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;

public class ReminderMarker extends MoneyOperation {
    /**
     * fromCursor reads by position in this order; positions 6 and 7 are not read by it.
     */
    protected static String[] columns = {"id", "user", "date", "income", "outcome", "changed", "incomeInstrument",
            "outcomeInstrument", "state", "reminder", "incomeAccount", "outcomeAccount", "comment",
            "payee", "merchant", "notify", "tag"};
    public String reminder;
    public Boolean notify;

    public static String getSQLTable() {
        return "reminderMarker";
    }

    /**
     * Returns the id of one marker of the reminder on the given date, or null; the date is
     * compared as text, so it must use the stored format.
     */
    public static String findByReminderAndDate(SQLiteDatabase db, String reminder, String date) throws Exception {
        String query = "SELECT id FROM `" + getSQLTable() + "` WHERE reminder = ? AND date = ? LIMIT 1";
        String[] args = {reminder, date};
        Cursor cursor = null;
        try {
            if ((cursor = db.rawQuery(query, args)).moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public static ContentValues onBeforeImportObject(SQLiteDatabase db, ObjectTable.Context context, ContentValues row) throws Exception {
        String id = row.getAsString("id");
        // Ids are recorded only when the reminder was imported in the same context, since only
        // then does a set exist.
        HashSet<String> ids = context.getReminderInfo().get(row.getAsString("reminder"));
        if (ids != null) {
            ids.add(id);
        }
        Cursor cursor = null;
        try {
            // Matches a local row by id, or else by the same reminder and date, and prefers an id
            // match. With local rows B (same reminder and date) and A, an incoming id A picks A.
            // The match goes into _id, or the text null when there is none.
            String query = "SELECT id FROM `" + getSQLTable() + "` WHERE id = ? OR (reminder = ? AND date = ?) ORDER BY (id = ?) DESC LIMIT 1";
            String[] args = {id, row.getAsString("reminder"), row.getAsString("date"), id};
            cursor = db.rawQuery(query, args);
            if (cursor.moveToFirst()) {
                row.put("_id", cursor.getString(0));
            } else {
                row.put("_id", "null");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        addCachedFields(row);
        return row;
    }

    /**
     * Relies on the rows having passed through onBeforeImportObject with the same context, which
     * fills the reminder info read here.
     */
    public static void onImportTable(SQLiteDatabase db, ObjectTable.Context context) throws Exception {
        if (db == null) {
            db = WorkWithDataBase.getDb();
        }
        for (String reminder : context.getReminderInfo().keySet()) {
            HashSet<String> ids = context.getReminderInfo().get(reminder);
            // Reminders imported without any markers are skipped, so their local markers stay.
            if (ids.size() > 0) {
                Reminder.deleteMarkers(db, reminder, ids);
            }
        }
    }

    public static void updateBadgeCount() {
        WorkWithDataBase.open();
        if (Profile.getUser() == null) {
            Profile.reload();
        }
        // Holds today's date, then the matching account ids twice, once per IN list; accounts X
        // and Y give [today, X, Y, X, Y] and two lists of two placeholders.
        ArrayList<String> argsList = new ArrayList<>();

        argsList.add(ZenDate.format("_yyyy_-_MM_-_dd_", new Date()));
        int size = 0;
        // account ids are added twice: once for incomeAccount and once for outcomeAccount placeholders
        for (int i = 0; i < 2; i++) {
            for (Account account : Profile.accounts.values()) {
                // Counts accounts with no role or with the current user's role.
                if (account.role == null || account.role.equals(Profile.getUser().lid)) {
                    if (i == 0) {
                        size++;
                    }
                    argsList.add(account.id);
                }
            }
        }
        int count = 0;
        // With no matching account no query runs and the badge is set to 0; a failing query also
        // leaves 0.
        if (size > 0) {
            String query = "SELECT count(*) FROM `" + getSQLTable() + "` WHERE state = 'planned' " +
                    "AND date = ? AND (incomeAccount IN (" + WorkWithDataBase.makeSqlPlaceholders(size) +
                    ") OR outcomeAccount IN (" + WorkWithDataBase.makeSqlPlaceholders(size) + "))";
            String[] args = argsList.toArray(new String[argsList.size()]);
            Cursor cursor = null;
            try {
                cursor = WorkWithDataBase.getDb().rawQuery(query, args);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        BadgeUtils.setBadge(DalreTra.getContext(), count);
    }

    public ReminderMarker() {
        super();
        try {
            // A failure to read the profile is ignored and leaves user unset.
            user = Profile.getUserId();
        } catch (Exception ignored) {
        }
    }

    public ReminderMarker(String id) throws Exception {
        super(id);
    }

    @Override
    public void fromCursor(Cursor cursor) throws Exception {
        id = readCursor(String.class, cursor, 0);
        user = readCursor(Long.class, cursor, 1);
        String str;
        if ((str = readCursor(String.class, cursor, 2)) != null)
            date = new Date(ZenDate.parse(str, "yyyy-MM-dd"));
        income = readCursor(BigDecimal.class, cursor, 3);
        outcome = readCursor(BigDecimal.class, cursor, 4);
        changed = readCursor(Long.class, cursor, 5);
        state = readCursor(String.class, cursor, 8);
        reminder = readCursor(String.class, cursor, 9);
        incomeAccount = readCursor(String.class, cursor, 10);
        outcomeAccount = readCursor(String.class, cursor, 11);
        comment = readCursor(String.class, cursor, 12);
        payee = readCursor(String.class, cursor, 13);
        merchant = readCursor(String.class, cursor, 14);
        notify = readCursor(Boolean.class, cursor, 15);
        setTags(readCursor(String.class, cursor, 16));
        // Blank payee and comment become null, as in Reminder.
        if (payee != null && payee.trim().length() == 0) {
            payee = null;
        }
        if (comment != null && comment.trim().length() == 0) {
            comment = null;
        }
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        super.fromContentValues(cv);
        state = cvGet(String.class, cv, "state");
        reminder = cvGet(String.class, cv, "reminder");
        notify = cvGet(Boolean.class, cv, "notify");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cvPut(cv, "state", state);
        cvPut(cv, "reminder", reminder);
        cvPut(cv, "notify", notify);
        return cv;
    }

    @Override
    protected boolean shouldRegisterDeletion() {
        return false;
    }

    @Override
    public void writeToJSON(JsonGenerator jsonGenerator) throws Exception {
        super.writeToJSON(jsonGenerator);
        jsonPut(jsonGenerator, "state", state);
        jsonPut(jsonGenerator, "reminder", reminder);
        jsonPut(jsonGenerator, "notify", notify);
    }

    @Override
    public void merge(MoneyObject object) {
        super.merge(object);
        if (object instanceof Reminder) {
            Reminder reminder = (Reminder) object;
            notify = reminder.notify;
        }
        if (object instanceof ReminderMarker) {
            ReminderMarker reminderMarker = (ReminderMarker) object;
            reminder = reminderMarker.reminder;
            notify = reminderMarker.notify;
        }
    }

    /**
     * Marks the marker processed at once, then in the background saves it together with a
     * transaction built from it, using date when given. It then updates account balances and posts
     * the save event if anything was saved; failures are reported, not thrown.
     */
    public void process(final Date date) {
        changed = ZenDate.getUnixTimestamp();
        state = "processed";
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                Transaction transaction = getTransaction();
                if (date != null) {
                    transaction.date = date;
                }
                ObjectTable.Context context = getContext();
                // Without a context a new one is made and the marker registered in it, so the
                // marker is saved together with the transaction.
                if (context == null) {
                    context = new ObjectTable.Context();
                    context.registerObject(ReminderMarker.this);
                }
                context.registerObject(transaction);
                try {
                    ObjectTable.SaveEvent event = new ObjectTable.SaveEvent();
                    context.save(WorkWithDataBase.getDb(), event);
                    Account.updateBalance(transaction, false, false, event);
                    if (event.hasObjects()) {
                        DalreTra.getEventBus().post(event);
                    }
                } catch (Exception ex) {
                    DalreTra.reportException(ex);
                }
            }
        });
    }

    /**
     * Saves the marker as deleted and starts a sync once the save completes.
     */
    public void markDeleted() {
        state = "deleted";
        save(new Callback() {
            @Override
            public void onCompleted(Object... arguments) {
                DalreTraAPI.sync(null);
            }
        });
    }

    /**
     * Saves the marker as processed and starts a sync once the save completes.
     */
    public void markProcessed() {
        state = "processed";
        save(new Callback() {
            @Override
            public void onCompleted(Object... arguments) {
                DalreTraAPI.sync(null);
            }
        });
    }

    /**
     * Links an existing transaction: both get the later changed stamp and are flagged updated, so
     * a transaction at 100 and a marker at 90 both end at 100.
     */
    public void setTransaction(Transaction transaction) {
        mUpdated = true;
        state = "processed";
        changed = Math.max(transaction.changed.longValue(), changed.longValue());
        transaction.reminderMarker = id;
        transaction.changed = changed;
        transaction.mUpdated = true;
    }

    /**
     * Builds a new, unsaved transaction from the marker's money fields, in inserted state and
     * linked to the marker by id.
     */
    public Transaction getTransaction() {
        Transaction transaction = new Transaction();
        transaction.merge(this);
        transaction.state = "inserted";
        transaction.reminderMarker = id;
        return transaction;
    }
}
