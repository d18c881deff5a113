/*
 * Maps a challenge row (user, type, active flag and a settings string) between the table,
 * ContentValues and JSON. On import, a row without an id takes its type as id, so such rows are
 * keyed one per type. On export, the id is not written, and settings is sent as a parsed JSON
 * object.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonGenerator;

import org.json.JSONObject;

import ru.dalretra.android.support.Profile;

public class Challenge extends ObjectTable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CHANGED = "changed";
    public static final String COLUMN_USER = "user";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_SETTINGS = "settings";
    public static final String COLUMN_ACTIVE = "active";

    public static final String TYPE_50_20_30 = "50/20/30";
    public static final String TYPE_SUM_FOR_PERIOD = "sum_for_period";

    /**
     * The order here fixes the indexes fromCursor reads, e.g. active is 4 and settings is 5, so
     * both must change together.
     */
    protected static String[] columns = {
            COLUMN_ID, COLUMN_CHANGED, COLUMN_USER, COLUMN_TYPE, COLUMN_ACTIVE, COLUMN_SETTINGS
    };

    public Long user;
    public String type;
    public String settings;
    public Boolean active;

    public static String getSQLTable() {
        return "challenge";
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        id = cvGet(String.class, cv, COLUMN_ID);
        changed = cvGet(Long.class, cv, COLUMN_CHANGED);
        user = cvGet(Long.class, cv, COLUMN_USER);
        type = cvGet(String.class, cv, COLUMN_TYPE);
        active = cvGet(Boolean.class, cv, COLUMN_ACTIVE);
        settings = cvGet(String.class, cv, COLUMN_SETTINGS);
    }

    @Override
    public void fromCursor(Cursor cursor) {
        id = readCursor(String.class, cursor, 0);
        changed = readCursor(Long.class, cursor, 1);
        user = readCursor(Long.class, cursor, 2);
        type = readCursor(String.class, cursor, 3);
        active = readCursor(Boolean.class, cursor, 4);
        settings = readCursor(String.class, cursor, 5);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        cvPut(contentValues, COLUMN_ID, id);
        cvPut(contentValues, COLUMN_CHANGED, changed);
        cvPut(contentValues, COLUMN_USER, user);
        cvPut(contentValues, COLUMN_TYPE, type);
        cvPut(contentValues, COLUMN_ACTIVE, active);
        cvPut(contentValues, COLUMN_SETTINGS, settings);
        return contentValues;
    }

    @Override
    public void writeToJSON(JsonGenerator generator) throws Exception {
        // Falls back to the profile's role id and stores it on the object.
        if (user == null) {
            user = Profile.getRoleId();
        }
        jsonPut(generator, COLUMN_CHANGED, changed);
        jsonPut(generator, COLUMN_ACTIVE, active);
        jsonPut(generator, COLUMN_USER, user);
        jsonPut(generator, COLUMN_TYPE, type);
        // new JSONObject throws JSONException when settings is not valid JSON, which aborts the
        // whole write.
        jsonPut(generator, COLUMN_SETTINGS, settings != null ? new JSONObject(settings) : null);
    }

    public static ContentValues onBeforeImportObject(SQLiteDatabase db, ObjectTable.Context ctx, ContentValues cv) throws Exception {
        // a challenge without an id is identified by its type
        if (!cv.containsKey(COLUMN_ID) && cv.containsKey(COLUMN_TYPE)) {
            cv.put(COLUMN_ID, cv.getAsString(COLUMN_TYPE));
        }
        return cv;
    }
}
