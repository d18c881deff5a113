/*
 * Runs one synchronization with the server. getRequestBody streams the locally changed rows and
 * recorded deletions into a temporary cache file, and that file is posted. readAnswer flattens the
 * JSON answer into string maps keyed by entity name, and importAnswer writes them inside one
 * database transaction. The sync stamps in OAuthUtils are read before the request and written only
 * after the import returns, so a failure before that point leaves them as they were and the same
 * changes are sent again. Progress runs from 0 to 0.1 while the body is built, is 0.5 once the
 * response arrives, and climbs toward 0.99 during the import.
 */
package ru.dalretra.android.controlaouth;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Budget;
import ru.dalretra.android.tableobjects.Challenge;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.ForeignFormat;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Phone;
import ru.dalretra.android.tableobjects.Reminder;
import ru.dalretra.android.tableobjects.ReminderMarker;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.User;

/**
 * One sync with the app's server: POST /v8/diff/ with the local changes since the last sync,
 * then the answer ({"serverTimestamp": s, "<entity>": [rows], "deletion": [{"object", "id"}]})
 * is written to the database. Ends with exactly one of onSuccess and onError.
 */
public class DiffTask implements Runnable {

    private static final String DIFF_PATH = "/v8/diff/";
    /**
     * The key of the deletion array in both the request body and the server's answer; importAnswer
     * looks the answer's array up under it.
     */
    private static final String DELETION = "deletion";

    /**
     * Synced classes in the save order of ObjectTable.Context, so reminders are imported before
     * their markers.
     */
    private static final List<Class<? extends ObjectTable>> ENTITIES = Arrays.<Class<? extends ObjectTable>>asList(
            Instrument.class, Company.class, Phone.class, ForeignFormat.class, User.class,
            Account.class, Tag.class, Merchant.class, Reminder.class, ReminderMarker.class,
            Transaction.class, Challenge.class, Budget.class);

    /**
     * The server's reference data: imported, never sent.
     */
    private static final List<Class<? extends ObjectTable>> SERVER_ONLY = Arrays.<Class<? extends ObjectTable>>asList(
            Instrument.class, Company.class, Phone.class, ForeignFormat.class);

    /**
     * Gets progress from getRequestBody and importAnswer and one final callback from run; run and
     * importAnswer call it without a null check, so it has to be non-null.
     */
    private final DalreTraAPI.SyncListener mListener;

    public DiffTask(DalreTraAPI.SyncListener listener) {
        mListener = listener;
    }

    /**
     * Synced class to its name in the diff, which is also its table name.
     */
    public static Map<Class<? extends ObjectTable>, String> getEntityNames() {
        // LinkedHashMap keeps the ENTITIES order, so callers iterating the result see the classes
        // in save order.
        Map<Class<? extends ObjectTable>, String> result = new LinkedHashMap<>();
        for (Class<? extends ObjectTable> c : ENTITIES)
            result.put(c, ObjectTable.getDiffName(c));
        return result;
    }

    /**
     * Writes the rows changed after clientTimestamp and the deletions recorded after it, with
     * the stamps: {"currentClientTimestamp", "serverTimestamp", "<entity>": [...],
     * "deletion": [{"object", "id", "stamp", "user"}]}. Entities without rows are left out. The
     * stream stays open. Returns the currentClientTimestamp written.
     */
    public static long getRequestBody(OutputStream os, long clientTimestamp, Long serverTimestamp,
                                      DalreTraAPI.SyncListener listener) throws Exception {
        // This stamp is written as currentClientTimestamp and returned; synchronize later stores
        // now - 1 as the new client stamp.
        long now = ZenDate.getUnixTimestamp();
        // One argument bounds both the row query (changed > ?) and the deletion query (stamp > ?).
        // With clientTimestamp 0, every row and every deletion with a positive stamp is sent.
        String[] args = new String[]{String.valueOf(clientTimestamp)};
        ObjectTable.Context context = new ObjectTable.Context();

        JsonGenerator generator = new JsonFactory().createGenerator(os, JsonEncoding.UTF8);
        // Closing the generator at the end must not close the caller's stream; synchronize closes
        // it in its own finally.
        generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        generator.writeStartObject();
        generator.writeNumberField("currentClientTimestamp", now);
        generator.writeNumberField("serverTimestamp", serverTimestamp);

        // Collects the tables of the classes that are sent; the deletion loop uses it to drop
        // deletions from tables the server does not sync.
        ArrayList<String> tables = new ArrayList<>();
        for (int i = 0; i < ENTITIES.size(); i++) {
            Class<? extends ObjectTable> c = ENTITIES.get(i);
            // Server-only classes are not exported and their tables are not added to tables, so
            // their deletions are not sent either.
            if (!SERVER_ONLY.contains(c)) {
                tables.add(ObjectTable.getClassTable(c));
                ArrayList<? extends ObjectTable> objects = ObjectTable.search(c, "changed > ?", args);
                // A class with no changed rows gets no key at all, rather than an empty array.
                if (objects.size() > 0) {
                    generator.writeArrayFieldStart(ObjectTable.getDiffName(c));
                    for (ObjectTable object : objects) {
                        generator.writeStartObject();
                        object.export(context, generator);
                        generator.writeEndObject();
                    }
                    generator.writeEndArray();
                }
            }
            // Reports progress in the 0 to 0.1 band, one step per class, skipped classes included.
            // With 13 classes, the fourth reports 0.1 × 4 / 13 ≈ 0.031.
            if (listener != null)
                listener.onProgress(0.1f * (i + 1) / ENTITIES.size());
        }

        Cursor cursor = null;
        try {
            cursor = WorkWithDataBase.getDb().rawQuery(
                    "SELECT object, object_id, stamp FROM `deletion` WHERE stamp > ?", args);
            // The deletion array is opened on the first matching row, so no empty array is written
            // when nothing qualifies.
            boolean started = false;
            while (cursor.moveToNext()) {
                // Local tables (SMS, plugin connections) record deletions the server has no use for.
                if (!tables.contains(cursor.getString(0)))
                    continue;
                if (!started) {
                    generator.writeArrayFieldStart(DELETION);
                    started = true;
                }
                generator.writeStartObject();
                generator.writeStringField("object", cursor.getString(0));
                generator.writeStringField("id", cursor.getString(1));
                generator.writeNumberField("stamp", cursor.getLong(2));
                // Each deletion carries the current profile's user id.
                ObjectTable.jsonPut(generator, "user", Profile.getUserId());
                generator.writeEndObject();
            }
            if (started)
                generator.writeEndArray();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        generator.writeEndObject();
        // Closing flushes the generator's buffered output into os, so the file holds the whole
        // body. The target stays open because AUTO_CLOSE_TARGET is off.
        generator.close();
        return now;
    }

    @Override
    public void run() {
        // Any Throwable from synchronize, errors included, ends in ERROR on the event bus and then
        // onError. On success, OK is posted and then onSuccess runs, so the bus always hears
        // before the listener.
        ObjectTable.SaveEvent event;
        try {
            event = synchronize();
        } catch (Throwable e) {
            DalreTra.getEventBus().post(DalreTraAPI.SyncEvent.ERROR);
            mListener.onError(e);
            return;
        }
        DalreTra.getEventBus().post(DalreTraAPI.SyncEvent.OK);
        mListener.onSuccess(event);
    }

    private ObjectTable.SaveEvent synchronize() throws Exception {
        // The request body is written to a temporary file in the cache directory; the outer
        // finally deletes it whether the sync succeeds or not.
        File file = File.createTempFile("diff", ".json", DalreTra.getContext().getCacheDir());
        Response response = null;
        try {
            long now;
            // Closed in its own finally before the upload, so the whole body is on disk when the
            // request reads the file.
            FileOutputStream os = new FileOutputStream(file);
            try {
                now = getRequestBody(os, OAuthUtils.getLastClientTimestamp(),
                        OAuthUtils.getLastServerTimestamp(), mListener);
            } finally {
                os.close();
            }

            // A file stream, because the request takes its length from available().
            response = DalreTraAPI.getResponse("POST", DIFF_PATH, new FileInputStream(file));
            // The response has arrived, so progress jumps from the 0.1 reached while building the
            // body to 0.5.
            mListener.onProgress(0.5f);
            Map<String, List<Map<String, String>>> answer = new HashMap<>();
            // The whole answer is parsed into memory before any row is written, so a malformed
            // answer fails before the database is touched.
            long serverTimestamp = readAnswer(response.body().byteStream(), answer);

            // Imported rows are stamped no later than now - 1, so they do not count as local
            // changes; rows saved during the sync stay above the new client stamp.
            ObjectTable.SaveEvent event = new ObjectTable.SaveEvent();
            importAnswer(answer, now - 1, event);

            // The stamps move only after the import transaction has committed.
            // resetLastClientTimestamp is used because setLastClientTimestamp can only move the
            // stamp back.
            OAuthUtils.setLastServerTimestamp(serverTimestamp);
            OAuthUtils.resetLastClientTimestamp(now - 1);
            OAuthUtils.setLastSynchronizationTimestamp(System.currentTimeMillis());

            // Profile is reloaded and the event published on the bus only when the event reports
            // imported objects.
            if (event.hasObjects()) {
                Profile.reload();
                DalreTra.getEventBus().post(event);
            }
            return event;
        } finally {
            // Closes the HTTP response even when reading or importing failed.
            if (response != null)
                response.close();
            file.delete();
        }
    }

    /**
     * Fills answer with the row arrays by name and returns serverTimestamp. Every value becomes
     * a string as the import expects: null as "null", an array joined with commas, an object as
     * JSON text, a number in its exact text.
     */
    private static long readAnswer(InputStream stream, Map<String, List<Map<String, String>>> answer)
            throws IOException {
        // Stays 0 when the answer has no serverTimestamp field.
        long serverTimestamp = 0;
        JsonFactory factory = new JsonFactory();
        JsonParser parser = factory.createParser(stream);
        try {
            // Anything but a top-level JSON object is rejected.
            if (parser.nextToken() != JsonToken.START_OBJECT)
                throw new IOException("Wrong diff answer");
            // The loop ends at the closing brace of the top-level object, where nextToken returns
            // END_OBJECT instead of FIELD_NAME.
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.currentName();
                JsonToken token = parser.nextToken();
                if (name.equals("serverTimestamp")) {
                    serverTimestamp = parser.getValueAsLong();
                } else if (token == JsonToken.START_ARRAY) {
                    List<Map<String, String>> rows = new ArrayList<>();
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        // Elements that are not objects are skipped. skipChildren passes over a
                        // nested array or object and does nothing for a scalar.
                        if (parser.currentToken() == JsonToken.START_OBJECT)
                            rows.add(readRow(factory, parser));
                        else
                            parser.skipChildren();
                    }
                    // If a field name repeats, the later array replaces the earlier one.
                    answer.put(name, rows);
                } else {
                    // Top-level scalars and objects other than serverTimestamp are skipped.
                    parser.skipChildren();
                }
            }
        } finally {
            parser.close();
        }
        return serverTimestamp;
    }

    /**
     * Called with the parser on START_OBJECT. Reads name/value pairs until END_OBJECT; a repeated
     * key keeps its last value.
     */
    private static Map<String, String> readRow(JsonFactory factory, JsonParser parser) throws IOException {
        Map<String, String> row = new HashMap<>();
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String key = parser.currentName();
            parser.nextToken();
            row.put(key, readValue(factory, parser));
        }
        return row;
    }

    /**
     * Nested arrays are flattened recursively: [1, [2, 3], null] becomes "1,2,3,null", and an
     * empty array becomes "null" just like a JSON null. {"a":1} is written back as its JSON text.
     * Strings, numbers and booleans return the token text, so 1.50 stays "1.50".
     */
    private static String readValue(JsonFactory factory, JsonParser parser) throws IOException {
        switch (parser.currentToken()) {
            case VALUE_NULL:
                return "null";
            case START_ARRAY:
                String result = null;
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    String value = readValue(factory, parser);
                    result = (result == null) ? value : result + "," + value;
                }
                return (result == null) ? "null" : result;
            case START_OBJECT:
                StringWriter writer = new StringWriter();
                JsonGenerator generator = factory.createGenerator(writer);
                // copyCurrentStructure leaves the parser on the object's END_OBJECT, so the
                // caller's next nextToken continues after the object.
                generator.copyCurrentStructure(parser);
                generator.close();
                return writer.toString();
            default:
                return parser.getText();
        }
    }

    /**
     * Imports the rows in the order of ENTITIES in one database transaction, then removes the
     * objects the server deleted. changed caps the stored stamps.
     */
    private void importAnswer(Map<String, List<Map<String, String>>> answer, long changed,
                              ObjectTable.SaveEvent event) throws Exception {
        // total counts every array in the answer, deletions included. Rows under names that no
        // class imports count in total but never advance done.
        int total = 0;
        for (List<Map<String, String>> rows : answer.values())
            total += rows.size();
        int done = 0;

        SQLiteDatabase db = WorkWithDataBase.getDb();
        ObjectTable.Context context = new ObjectTable.Context();
        Map<String, Class<? extends ObjectTable>> tables = new HashMap<>();
        // Every import and deletion commits together. If anything throws before
        // setTransactionSuccessful, endTransaction rolls all of it back.
        db.beginTransactionNonExclusive();
        try {
            for (Class<? extends ObjectTable> c : ENTITIES) {
                // The table map is filled for every class, even classes absent from the answer, so
                // a deletion can name any synced table, server-only ones included.
                tables.put(ObjectTable.getClassTable(c), c);
                List<Map<String, String>> rows = answer.get(ObjectTable.getDiffName(c));
                if (rows == null)
                    continue;
                for (Map<String, String> row : rows) {
                    // Each row is stored through importRow with changed as the cap on its stamp,
                    // and the returned object is added to the event.
                    event.putObject(ObjectTable.importRow(context, c, row, changed, true));
                    // Progress in the 0.5 to 0.99 band. With 200 entries in total, the 50th
                    // reports 0.5 + 0.49 × 50 / 200 = 0.745.
                    mListener.onProgress(0.5f + 0.49f * ++done / total);
                }
                // Every class in ENTITIES needs a public static onImportTable(SQLiteDatabase,
                // ObjectTable.Context). It is invoked with a null receiver, and only for classes
                // that had rows in the answer. A missing method throws and rolls back the whole
                // import.
                c.getMethod("onImportTable", SQLiteDatabase.class, ObjectTable.Context.class)
                        .invoke(null, db, context);
            }

            List<Map<String, String>> deletions = answer.get(DELETION);
            if (deletions != null) {
                for (Map<String, String> deletion : deletions) {
                    Class<? extends ObjectTable> c = tables.get(deletion.get("object"));
                    String[] id = new String[]{deletion.get("id")};
                    // A deletion for an unknown table, or for an id not stored locally, is skipped
                    // but still counts toward progress.
                    ObjectTable object = (c == null) ? null : ObjectTable.findFirstWithPredicate(c, "id = ?", id);
                    if (object != null) {
                        // The object was loaded before its row is deleted, so the event hands
                        // listeners the deleted values.
                        db.delete(ObjectTable.getEscapedClassTable(c), "id = ?", id);
                        if (event.deleted == null)
                            event.deleted = new HashMap<Class, ArrayList<ObjectTable>>();
                        if (!event.deleted.containsKey(c))
                            event.deleted.put(c, new ArrayList<ObjectTable>());
                        event.deleted.get(c).add(object);
                    }
                    mListener.onProgress(0.5f + 0.49f * ++done / total);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
