/*
 * Maps one monthly budget row, either for a tag or for the total, between the SQLite table,
 * ContentValues and JSON. On import, a sentinel tag becomes total=true with a null tag.
 * writeToJSON reverses this: when a total budget has no tag, the sentinel is written in its place.
 * The row id is the tag, then "#", then the date. getTotalIncomeBudget rebuilds that id to find
 * the current month's total row, or to create an unsaved one.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonGenerator;

import java.math.BigDecimal;
import java.util.Date;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

public class Budget extends DateObject {

    public String tag;
    /**
     * Set on import: true when the incoming tag is the sentinel, and tag is then stored as null.
     */
    public Boolean total;
    public BigDecimal income;
    public BigDecimal outcome;
	public Boolean incomeLock;
    public Boolean outcomeLock;

    public Long user;

    public static String getSQLTable() {
        return "budget";
    }

    @SuppressWarnings("UnusedParameters")
    public static ContentValues onBeforeImportObject(SQLiteDatabase db, Context ctx, ContentValues cv) throws Exception {
        String tag = ZenUtils.unwrapNull(cv.getAsString("tag"));
        // the all-zero tag id marks the total budget
        if(tag != null && tag.equals("00000000-0000-0000-0000-000000000000")) {
            cv.put("total", true);
            cv.put("tag", (String) null);
        } else {
            cv.put("total", false);
        }
        // The id uses the local tag read before "tag" was nulled, so a total row keeps the
        // sentinel in its id. A tag t1 with date D gives "t1#D", and a missing tag gives "null#D".
        cv.put("id", (tag == null ? "null" : tag) + "#" + cv.getAsString("date"));
        return cv;
    }

    @Override
    public void fromCursor(Cursor cursor) throws Exception {
        // Indexes assume this column order: id, user, changed, tag, date, total, income, outcome,
        // incomeLock, outcomeLock.
        id = readCursor(String.class, cursor, 0);
        user = readCursor(Long.class, cursor, 1);
        changed = readCursor(Long.class, cursor, 2);
        tag = readCursor(String.class, cursor, 3);
        date = readCursor(Date.class, cursor, 4);
        total = readCursor(Boolean.class, cursor, 5);
        income = readCursor(BigDecimal.class, cursor, 6);
        outcome = readCursor(BigDecimal.class, cursor, 7);
        incomeLock = readCursor(Boolean.class, cursor, 8);
        outcomeLock = readCursor(Boolean.class, cursor, 9);
    }

    @Override
    public void fromContentValues(ContentValues values) {
        // super fills id and date, so only the budget fields matter below.
        super.fromContentValues(values);
        id = cvGet(String.class, values, "id");
        user = cvGet(Long.class, values, "user");
        changed = cvGet(Long.class, values, "changed");
        tag = cvGet(String.class, values, "tag");
        total = cvGet(Boolean.class, values, "total");
        income = cvGet(BigDecimal.class, values, "income");
        outcome = cvGet(BigDecimal.class, values, "outcome");
        incomeLock = cvGet(Boolean.class, values, "incomeLock");
        outcomeLock = cvGet(Boolean.class, values, "outcomeLock");
    }

    @Override
    public void writeToJSON(JsonGenerator generator) throws Exception {
        // Falls back to the current profile's user id and keeps it on the object, as
        // toContentValues also does.
        if (user == null) {
            user = Profile.getUserId();
        }
        // Mirrors onBeforeImportObject: a total budget has a null tag locally, so the sentinel is
        // written instead.
        if(tag == null && total) {
            jsonPut(generator, "tag", "00000000-0000-0000-0000-000000000000");
        } else {
            jsonPut(generator, "tag", tag);
        }
        jsonPut(generator, "date", ZenDate.format("_yyyy_-_MM_-_dd_", date));
        jsonPut(generator, "user", user);
        jsonPut(generator, "changed", changed);
        jsonPut(generator, "income", income);
        jsonPut(generator, "incomeLock", incomeLock);
        jsonPut(generator, "outcome", outcome);
        jsonPut(generator, "outcomeLock", outcomeLock);
    }

    @Override
    public ContentValues toContentValues() {
        // super starts the map with id and date. The keys added here match those read by
        // fromContentValues.
        ContentValues values = super.toContentValues();
        if (user == null)
            user = Profile.getUserId();
        cvPut(values, "id", id);
        cvPut(values, "user", user);
        cvPut(values, "changed", changed);
        cvPut(values, "tag", tag);
        cvPut(values, "total", total);
        cvPut(values, "income", income);
        cvPut(values, "incomeLock", incomeLock);
        cvPut(values, "outcome", outcome);
        cvPut(values, "outcomeLock", outcomeLock);
        return values;
    }

    /**
     * Looks up the current month's total budget by its composite id. If no row exists, it builds a
     * budget marked with setInserted, with total set and the first of the month as date, but does
     * not save it. Null income or outcome become zero. Any exception is reported and the method
     * returns null.
     */
    public static Budget getTotalIncomeBudget() {
		Budget budget = null;
		Date firstDayOfMonth = ZenDate.getFirstDayOfMonth(new Date());
		// Must match the id onBeforeImportObject gives an imported total row for the same date.
		String id = "00000000-0000-0000-0000-000000000000" + "#" + ZenDate.format("_yyyy_-_MM_-_dd_", firstDayOfMonth);
        String[] selectionArgs = new String[] { id };

		Cursor cur = null;
		try {
			cur = WorkWithDataBase.getDb().rawQuery(
                    "SELECT * from `budget` WHERE id = ? LIMIT 1", selectionArgs);
            budget = new Budget();
			if (cur.moveToFirst()) {
				budget.fromCursor(cur);
			} else {
                budget.setInserted();
                budget.id = id;
                budget.date = firstDayOfMonth;
                budget.tag = null;
                budget.incomeLock = false;
                budget.total = true;
			}
            if(budget.income == null) {
                budget.income = BigDecimal.ZERO;
            }
            if(budget.outcome == null) {
                budget.outcome = BigDecimal.ZERO;
            }
        } catch(Exception e) {
            budget = null;
            DalreTra.reportException(e);
		} finally {
			// Closed in finally so the cursor is released on both the found and failure paths.
			if (cur != null)
				cur.close();
		}
		return budget;
	}
}
