/*
 * Maps a row of the "plugin_connection" table, which links a plugin id and a company with a fatal
 * flag and a timestamp. It reads and writes the row through cursors, ContentValues and JSON, and
 * removeFromAccount decides whether a connection is only detached from one account or removed
 * through ZenPlugin.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonGenerator;

import java.util.UUID;

import ru.dalretra.android.zenplugin.ZenPlugin;

public class PluginConnection extends ObjectTable {
    /**
     * Column order matches the indexes read in fromCursor.
     */
    protected static String[] columns = new String[]{"id", "fatal", "timestamp", "pluginID", "company"};

    public Boolean fatal;
    public Long timestamp;
    public String pluginID;
    public Long company;


    public PluginConnection() {
        super();
    }

    public PluginConnection(String id) throws Exception {
        super(id);
    }

    public static String getSQLTable() {
        return "plugin_connection";
    }

    /**
     * When account is given and other accounts still use the connection, only that account's link
     * is cleared. When account is null, or no other account refers to it, the connection is loaded
     * by id and handed to ZenPlugin.remove. Any exception is swallowed, and the cursor is closed
     * in finally.
     */
    public static void removeFromAccount(SQLiteDatabase db, String connection, String account) {
        Cursor c = null;
        try {
            if (account != null)
                c = db.rawQuery("SELECT count(*) FROM `account` WHERE pluginConnection = ? AND id != ?", new String[]{connection, account});
            // A count query that returns no row is treated like a nonzero count, so only the link
            // is cleared.
            if (account != null && (!c.moveToFirst() || c.getInt(0) != 0)) {
                db.execSQL("UPDATE `account` SET pluginConnection = NULL WHERE pluginConnection = ? AND id = ?", new Object[]{connection, account});
            } else {
                PluginConnection pc = new PluginConnection(connection);
                ZenPlugin.remove(pc.pluginID, pc.id);
            }
        } catch (Exception ex) {
        } finally {
            if (c != null)
                c.close();
        }
    }

    @Override
    public void fromCursor(Cursor c) throws Exception {
        id = readCursor(String.class, c, 0);
        fatal = readCursor(Boolean.class, c, 1);
        timestamp = readCursor(Long.class, c, 2);
        pluginID = readCursor(String.class, c, 3);
        company = readCursor(Long.class, c, 4);
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        id = cvGet(String.class, cv, "id");
        fatal = cvGet(Boolean.class, cv, "fatal");
        timestamp = cvGet(Long.class, cv, "timestamp");
        pluginID = cvGet(String.class, cv, "pluginID");
        company = cvGet(Long.class, cv, "company");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues(4);
        // Gives an unsaved connection a random UUID on first conversion, which also stores it in
        // the object's id field.
        if (id == null) id = UUID.randomUUID().toString();
        cvPut(cv, "id", id);
        cvPut(cv, "fatal", fatal);
        cvPut(cv, "timestamp", timestamp);
        cvPut(cv, "pluginID", pluginID);
        cvPut(cv, "company", company);
        return cv;
    }

    @Override
    public void writeToJSON(JsonGenerator g) throws Exception {
        // A missing fatal flag is written as false, and the field itself is set to false.
        if (fatal == null)
            fatal = false;
        jsonPut(g, "id", id);
        jsonPut(g, "fatal", fatal);
        jsonPut(g, "timestamp", timestamp);
        jsonPut(g, "pluginID", pluginID);
        jsonPut(g, "company", company);
    }
}
