/*
 * Base for rows keyed by a string id and a date. Its ContentValues conversions handle only those
 * two keys, and Budget calls them before adding its own fields.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;

import java.util.Date;

public abstract class DateObject extends ObjectTable {

    public Date date;

    public DateObject() {
    }

    public DateObject(ContentValues cv) throws Exception {
        super(cv);
    }

    public DateObject(String id) throws Exception {
        super(id);
    }

    @Override
    public ContentValues toContentValues() {
        // A fresh map each call, so subclasses add their keys to this one.
        ContentValues values = new ContentValues();
        cvPut(values, "id", id);
        cvPut(values, "date", date);
        return values;
    }

    @Override
    public void fromContentValues(ContentValues values) {
        id = cvGet(String.class, values, "id");
        date = cvGet(Date.class, values, "date");
    }
}
