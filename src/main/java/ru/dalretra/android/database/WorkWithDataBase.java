/*
 * Creates and holds the app's single SQLite connection. On a new file, DataBaseHelper builds every
 * table from SCHEMA and inserts the seed notifications and instruments. open and getDb share one
 * connection in sDb and reopen it when it is missing, closed, or points at a different path.
 * readDataBase turns a query into a list of ContentValues, one per row, and makeSqlPlaceholders
 * builds the '?' lists for query arguments.
 */
package ru.dalretra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import ru.dalretra.android.DalreTra;

/**
 * The app's SQLite database. Every value is written as text by ObjectTable, so amounts, flags
 * ('true'/'false') and dates ('yyyy-MM-dd') are TEXT columns, and ids, stamps and counters are
 * INTEGER. Tables without a columns array in their class are read by position, so the column
 * order below matters.
 */
public class WorkWithDataBase {

    private static final String DATABASE_NAME = "dalretra.db";
    /**
     * Passed to SQLiteOpenHelper; a higher value makes onUpgrade run on existing files.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Run in this order by onCreate. The `deletion` table holds at most one row per object and
     * object_id pair because of its UNIQUE constraint.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE `instrument` (id INTEGER PRIMARY KEY, title TEXT, shortTitle TEXT, symbol TEXT, rate TEXT, changed INTEGER)",
            // Position 16 is never read; the class reads 0-15 and 17 by position.
            "CREATE TABLE `company` (id INTEGER PRIMARY KEY, user INTEGER, title TEXT, www TEXT, is_sponsor TEXT, is_insurance TEXT, logo TEXT, rating_expertra TEXT, rating_nra TEXT, rating_snp TEXT, type TEXT, country INTEGER, regnum INTEGER, title_full TEXT, changed INTEGER, lower_title TEXT, reserved TEXT, countryCode TEXT)",
            "CREATE TABLE `plugin_connection` (id TEXT PRIMARY KEY, fatal TEXT, timestamp INTEGER, pluginID TEXT, company INTEGER)",
            "CREATE TABLE `phone` (id INTEGER PRIMARY KEY, company INTEGER, number TEXT, changed INTEGER)",
            "CREATE TABLE `foreignFormat` (id INTEGER PRIMARY KEY, company INTEGER, regexp TEXT, columns TEXT, changed INTEGER)",
            "CREATE TABLE `sms_table` (id TEXT PRIMARY KEY, sender TEXT, text TEXT, time_stamp INTEGER, status INTEGER, `transaction` TEXT, parsed INTEGER, log TEXT)",
            "CREATE TABLE `user` (id INTEGER PRIMARY KEY, country INTEGER, login TEXT, currency INTEGER, changed INTEGER, paidTill INTEGER, parent INTEGER, countryCode TEXT, paidTillStr TEXT, subscription TEXT)",
            "CREATE TABLE `account` (id TEXT PRIMARY KEY, instrument INTEGER, type TEXT, balance TEXT, startBalance TEXT, title TEXT, inBalance TEXT, creditLimit TEXT, changed INTEGER, archive TEXT, user INTEGER, company INTEGER, enableSMS TEXT, syncID TEXT, enableCorrection TEXT, hidden TEXT, role INTEGER, capitalization TEXT, percent REAL, startDate TEXT, endDateOffset INTEGER, endDateOffsetInterval TEXT, payoffStep INTEGER, payoffInterval TEXT, pluginConnection TEXT, savings TEXT)",
            "CREATE TABLE `tag` (id TEXT PRIMARY KEY, title TEXT, parent TEXT, showIncome TEXT, showOutcome TEXT, user INTEGER, changed INTEGER, manualSort INTEGER, icon TEXT, budgetIncome TEXT, budgetOutcome TEXT, required TEXT, color INTEGER)",
            "CREATE TABLE `merchant` (id TEXT PRIMARY KEY, user INTEGER, title TEXT, changed INTEGER, lowerTitle TEXT)",
            "CREATE TABLE `reminder` (id TEXT PRIMARY KEY, user INTEGER, income TEXT, outcome TEXT, changed INTEGER, incomeInstrument INTEGER, outcomeInstrument INTEGER, step INTEGER, points TEXT, tag TEXT, startDate TEXT, endDate TEXT, notify TEXT, interval TEXT, incomeAccount TEXT, outcomeAccount TEXT, comment TEXT, payee TEXT, merchant TEXT, lowerPayee TEXT)",
            "CREATE TABLE `reminderMarker` (id TEXT PRIMARY KEY, user INTEGER, date TEXT, income TEXT, outcome TEXT, changed INTEGER, incomeInstrument INTEGER, outcomeInstrument INTEGER, state TEXT, reminder TEXT, incomeAccount TEXT, outcomeAccount TEXT, comment TEXT, payee TEXT, merchant TEXT, notify TEXT, tag TEXT, lowerPayee TEXT)",
            "CREATE TABLE `transaction` (id TEXT PRIMARY KEY, changed INTEGER, comment TEXT, date TEXT, income TEXT, incomeAccount TEXT, incomeInstrument INTEGER, outcome TEXT, outcomeAccount TEXT, outcomeInstrument INTEGER, latitude REAL, longitude REAL, opIncome TEXT, opIncomeInstrument INTEGER, opOutcome TEXT, opOutcomeInstrument INTEGER, payee TEXT, merchant TEXT, incomeBankID TEXT, outcomeBankID TEXT, tag TEXT, type_income TEXT, type_outcome TEXT, payee_original TEXT, imported INTEGER, user INTEGER, created INTEGER, reminderMarker TEXT, mcc INTEGER, state TEXT, lowerPayee TEXT)",
            "CREATE TABLE `notification` (id TEXT PRIMARY KEY, date TEXT, type INTEGER, shown TEXT, message TEXT)",
            "CREATE TABLE `transaction_filter` (id TEXT PRIMARY KEY, source INTEGER, type INTEGER, groupPeriod INTEGER, fromDate TEXT, toDate TEXT, accounts TEXT, tags TEXT, excludeTags TEXT, merchants TEXT, title TEXT, lastUsed INTEGER, payees TEXT, excludedPayees TEXT)",
            "CREATE TABLE `challenge` (id TEXT PRIMARY KEY, changed INTEGER, user INTEGER, type TEXT, active TEXT, settings TEXT)",
            "CREATE TABLE `budget` (id TEXT PRIMARY KEY, user INTEGER, changed INTEGER, tag TEXT, date TEXT, total TEXT, income TEXT, outcome TEXT, incomeLock TEXT, outcomeLock TEXT)",
            "CREATE TABLE `deletion` (object TEXT, object_id TEXT, stamp INTEGER, UNIQUE (object, object_id))"
    };

    /**
     * Timeline cards that nothing else inserts: expired, accounts wizard, users wizard, imported,
     * unrecognized SMS, rate us. Each hides itself when it has nothing to show.
     */
    private static final Object[][] SEED_NOTIFICATIONS = {
            {"06e1e70d-5b5f-4257-bb52-128cd892aae2", 1},
            {"d753b637-c792-4468-90f3-caf1f9f4c53d", 5},
            {"75a573d2-e9a4-4ce6-9b59-9a516910f6df", 25},
            {"c4bd23eb-6d4c-47e1-8b87-59f4ad5aecaf", 100},
            {"bd1e7d47-b58c-4ece-9b4f-a1cf8047ccd8", 101},
            {"10ea6452-3889-4992-a68a-b7014ffd4154", 102}
    };

    /**
     * id, title, shortTitle, symbol, rate. The sync replaces them with the server's rows.
     */
    private static final Object[][] SEED_INSTRUMENTS = {
            {1, "Russian ruble", "RUB", "руб.", "1"},
            {2, "US dollar", "USD", "$", "60"},
            {3, "Euro", "EUR", "€", "70"}
    };

    /**
     * volatile, so the unsynchronized read in getDb sees a connection assigned by the synchronized
     * open on another thread.
     */
    private static volatile SQLiteDatabase sDb;

    private static class DataBaseHelper extends SQLiteOpenHelper {

        DataBaseHelper(Context context) {
            // A null cursor factory means default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement or seed
            // insert leaves no half-built database.
            for (String sql : SCHEMA)
                db.execSQL(sql);

            // insertOrThrow makes a failed seed row throw instead of returning -1.
            for (Object[] row : SEED_NOTIFICATIONS) {
                ContentValues cv = new ContentValues();
                cv.put("id", (String) row[0]);
                cv.put("type", (Integer) row[1]);
                db.insertOrThrow("notification", null, cv);
            }

            // The rate is stored as text, like every amount in the database.
            for (Object[] row : SEED_INSTRUMENTS) {
                ContentValues cv = new ContentValues();
                cv.put("id", (Integer) row[0]);
                cv.put("title", (String) row[1]);
                cv.put("shortTitle", (String) row[2]);
                cv.put("symbol", (String) row[3]);
                cv.put("rate", (String) row[4]);
                db.insertOrThrow("instrument", null, cv);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only schema so far.
        }
    }

    /**
     * Opens the database once; later calls do nothing while it stays open for the same application.
     */
    public static synchronized void open() {
        // Reopens when there is no connection, when it was closed, or when its path differs from
        // the database path of the current context; otherwise the existing connection is kept.
        if (sDb == null || !sDb.isOpen() || !sDb.getPath().equals(DalreTra.getContext().getDatabasePath(DATABASE_NAME).getPath()))
            sDb = new DataBaseHelper(DalreTra.getContext()).getWritableDatabase();
    }

    /**
     * The fast path reads the volatile field without locking; only a missing or closed connection
     * goes through the synchronized open.
     */
    public static SQLiteDatabase getDb() {
        SQLiteDatabase db = sDb;
        if (db == null || !db.isOpen()) {
            open();
            db = sDb;
        }
        return db;
    }

    /**
     * "?, ?, ?" for count 3.
     */
    public static String makeSqlPlaceholders(int count) {
        // For a count of 0 or less the loop never runs and an empty string is returned.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                result.append(", ");
            result.append('?');
        }
        return result.toString();
    }

    /**
     * Each row is copied as text, so the cvGet conversions of ObjectTable apply. A null db means
     * the app's database. Never returns null.
     */
    public static ArrayList<ContentValues> readDataBase(SQLiteDatabase db, String table,
                                                        String[] columns, String where, String[] whereArgs, String groupBy,
                                                        String orderBy) {
        if (db == null)
            db = getDb();

        ArrayList<ContentValues> result = new ArrayList<ContentValues>();
        Cursor cursor = null;
        try {
            // No HAVING clause is passed; groupBy and orderBy go straight to the query.
            cursor = db.query(table, columns, where, whereArgs, groupBy, null, orderBy);
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues(cursor.getColumnCount());
                // DatabaseUtils keeps blob columns as bytes; every other column type is put in as
                // a string.
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                result.add(row);
            }
        } finally {
            // The cursor is closed even if the query or a row copy throws.
            if (cursor != null)
                cursor.close();
        }
        return result;
    }
}
