/*
 * Extends the money record with a state and a date. validate fills a missing date with the current
 * time before running the base checks. merge also copies state and date, but only when the source
 * is a MoneyOperation. The date is added to the database row, read back from it, and written to
 * JSON after the base fields.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;

import com.fasterxml.jackson.core.JsonGenerator;

import java.util.Date;

public abstract class MoneyOperation extends MoneyObject {

    /**
     * Possible values of state.
     */
    public static final String STATE_INSERTED = "inserted";
    public static final String STATE_DELETED = "deleted";
    public static final String STATE_PROCESSED = "processed";
    public static final String STATE_PLANNED = "planned";

    public String state;

    public MoneyOperation() {
        super();
    }

    public MoneyOperation(String uid) throws Exception {
        super(uid);
    }

    public MoneyOperation(ContentValues cv) throws Exception {
        super(cv);
    }

    @Override
    public void validate() throws Exception {
        // A missing date defaults to the current time, so validation never fails on it.
        if (date == null)
            date = new Date();

        super.validate();
    }

    @Override
    public void merge(MoneyObject object) {
        super.merge(object);
        // From a plain MoneyObject source, state and date stay as they were.
        if (object instanceof MoneyOperation) {
            MoneyOperation operation = (MoneyOperation) object;
            state = operation.state;
            date = operation.date;
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cvPut(cv, "date", date);
        return cv;
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        super.fromContentValues(cv);
        date = cvGet(Date.class, cv, "date");
    }

    @Override
    public void writeToJSON(JsonGenerator gen) throws Exception {
        super.writeToJSON(gen);
        jsonPut(gen, "date", date);
    }

}
