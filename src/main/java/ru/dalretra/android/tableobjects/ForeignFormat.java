/*
 * Maps a row linking a company id to a regular expression and a columns string, between the table
 * and ContentValues.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.JsonGenerator;

public class ForeignFormat extends ObjectTable {

    public Long company;
    public String regexp;
    /**
     * A field cannot share the name of the static columns array below, so this one maps to the
     * "columns" key in both conversions.
     */
    public String _columns;

    /**
     * The order fixes the indexes fromCursor reads, from id at 0 to changed at 4.
     */
    static protected String[] columns = new String[] {"id", "company", "regexp", "columns", "changed"};

    public static String getSQLTable() {
        return "foreignFormat";
    }

    @Override
    public void fromCursor(Cursor cur) throws Exception {
        lid = readCursor(Long.class, cur, 0);
        company = readCursor(Long.class, cur, 1);
        regexp = readCursor(String.class, cur, 2);
        _columns = readCursor(String.class, cur, 3);
        changed = readCursor(Long.class, cur, 4);
    }

    @Override
    public ContentValues toContentValues() {
        // 15 is only an initial capacity. Five keys are put.
        ContentValues contentValues = new ContentValues(15);
        cvPut(contentValues, "id", lid);
        cvPut(contentValues, "company", company);
        cvPut(contentValues, "regexp", regexp);
        cvPut(contentValues, "columns", _columns);
        cvPut(contentValues, "changed", changed);
        return contentValues;
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        lid = cv.getAsLong("id");
        company = cv.getAsLong("company");
        regexp = cv.getAsString("regexp");
        changed = cv.getAsLong("changed");
        _columns = cv.getAsString("columns");
    }

    @Override
    public void writeToJSON(JsonGenerator generator) throws Exception {}
}
