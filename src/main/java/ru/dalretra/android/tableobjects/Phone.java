/*
 * Maps a row of the "phone" table: a company id and a phone number.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.JsonGenerator;

public class Phone extends ObjectTable {
    public Long company;
    public String number;


    public static String getSQLTable() {
        return "phone";
    }

    @Override
    public void fromCursor(Cursor c) {
        lid = c.getLong(0);
        company = c.getLong(1);
        number = c.getString(2);
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        company = cv.getAsLong("company");
        number = cv.getAsString("number");
    }

    @Override
    public ContentValues toContentValues() throws Exception {
        return null;
    }

    @Override
    public void writeToJSON(JsonGenerator g) throws Exception {

    }
}
