/*
 * Maps model objects to SQLite tables and gives static helpers to query rows, import JSON or map
 * data, convert values between ContentValues, cursors and JSON, and serialize objects. Each
 * instance tracks inserted, updated and deleted flags. A Context caches the pending objects and
 * writes them in a fixed class order, stamps every written object with one shared `changed` value,
 * and collects them into a SaveEvent posted on the event bus. The static `mDeletions` map holds
 * ids whose deletion is pending, so searches and counts hide them until performDelete removes the
 * row and the entry. Subclasses supply a static `getSQLTable`, a static `columns` field and their
 * own row conversions.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonGenerator;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

/**
 * Parcelable support writes the concrete class first and then one ContentValues built by
 * toContentValues; CREATOR reads them back in that same order.
 */
public abstract class ObjectTable implements Parcelable {
    /**
     * Checked base for the failures of the validation hooks and of lookups; refresh throws the
     * not-found subtype when no row matches.
     */
    public static class ValidationException extends Exception {
        public ValidationException() {
            super();
        }

        public ValidationException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class ObjectDeletedException extends ValidationException {
        public ObjectDeletedException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class ObjectNotFoundException extends ValidationException {
        public ObjectNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Groups written objects by getObjectClass() into three maps that are created only when
     * needed, so a null map means no object of that kind.
     */
    public static class SaveEvent {
        public HashMap<Class, ArrayList<ObjectTable>> inserted = null;
        public HashMap<Class, ArrayList<ObjectTable>> updated = null;
        public HashMap<Class, ArrayList<ObjectTable>> deleted = null;
        public boolean reload = false;

        /**
         * A map is created only inside putObject, just before an object is added to it, so a
         * non-null map always holds at least one object.
         */
        public boolean hasObjects() {
            return inserted != null || updated != null || deleted != null;
        }

        public boolean hasObjects(Class table) {
            return inserted != null && inserted.containsKey(table) ||
                    updated != null && updated.containsKey(table) ||
                    deleted != null && deleted.containsKey(table);
        }

        /**
         * The object is filed in only one group, chosen in this order: deleted, then inserted,
         * then updated. An object with none of these flags is not recorded, but its flags are
         * still cleared.
         */
        public void putObject(ObjectTable object) {
            if (object == null)
                return;

            HashMap<Class, ArrayList<ObjectTable>> changes = null;
            if (object.mDeleted) {
                if (deleted == null)
                    deleted = new HashMap<Class, ArrayList<ObjectTable>>();
                changes = deleted;
            } else if (object.mInserted) {
                if (inserted == null)
                    inserted = new HashMap<Class, ArrayList<ObjectTable>>();
                changes = inserted;
            } else if (object.mUpdated) {
                if (updated == null)
                    updated = new HashMap<Class, ArrayList<ObjectTable>>();
                changes = updated;
            }

            if (changes != null) {
                if (!changes.containsKey(object.getObjectClass()))
                    changes.put(object.getObjectClass(), new ArrayList<ObjectTable>());
                // contains relies on equals, which compares ids, so a second copy of the same row
                // is not added twice.
                if (!changes.get(object.getObjectClass()).contains(object))
                    changes.get(object.getObjectClass()).add(object);
            }

            // Clearing the flags here means that a later Context.save skips this object unless
            // something marks it changed again.
            object.clearState();
        }
    }

    /**
     * Work that receives the database on a background thread; anything it throws is passed to the
     * callback's onError by performBackgroundDbRunnable.
     */
    protected static interface DbRunnable {
        void run(SQLiteDatabase db) throws Exception;
    }

    /**
     * Unit of work: holds objects per class, keyed by id or by lid as text, until save writes them
     * all in one pass.
     */
    public static class Context {
        /**
         * save visits classes only in this order, so objects of any class not listed here stay
         * cached but are never written by it.
         */
        private final static Class PRIORITY[] = {Instrument.class, Company.class,
                PluginConnection.class, Phone.class, ForeignFormat.class, SMS.class, User.class,
                Account.class, Tag.class, Merchant.class, Reminder.class, ReminderMarker.class,
                Transaction.class, Notification.class, TransactionFilter.class, Challenge.class,
                Budget.class};

        /**
         * Outer key is getObjectClass(); inner key is the id, or String.valueOf(lid) when id is
         * null.
         */
        protected HashMap<Class<? extends ObjectTable>, HashMap<String, ObjectTable>> mCache;
        protected HashMap<String, Object> mUserInfo;
        protected HashMap<String, HashSet<String>> mReminderInfo;
        /**
         * Set only while save(db, event) runs and reset to null in its finally block, so hooks
         * reading getDb() see it only during a save.
         */
        protected SQLiteDatabase mDb = null;

        protected HashMap<String, HashSet<String>> getReminderInfo() {
            return mReminderInfo;
        }

        public Context() {
            mCache = new HashMap<Class<? extends ObjectTable>, HashMap<String, ObjectTable>>();
            mUserInfo = new HashMap<String, Object>();
            mReminderInfo = new HashMap<String, HashSet<String>>();
        }

        /**
         * Objects that are not deleted get their flags recomputed: an object with neither id nor
         * lid is marked inserted and given an id, and every other object is marked updated. The
         * two flags therefore exclude each other after registration.
         */
        protected void registerObject(ObjectTable object) {
            if (!object.mDeleted) {
                if (object.id == null && object.lid == null) {
                    object.mInserted = true;
                    object.obtainId();
                }
                object.mUpdated = !object.mInserted;
            }

            Class table = object.getObjectClass();
            HashMap<String, ObjectTable> objects = mCache.get(table);
            if (objects == null) {
                objects = new HashMap<String, ObjectTable>();
                mCache.put(table, objects);
            }
            // Example: id "a1" is stored under "a1"; id null and lid 42 is stored under "42".
            objects.put((object.id == null) ? String.valueOf(object.lid) : object.id, object);
        }

        /**
         * Uses the same key rule as registerObject, so the id or lid must not change between
         * registering and unregistering, or the entry stays in the cache.
         */
        protected void unregisterObject(ObjectTable object) {
            Class table = object.getObjectClass();
            HashMap<String, ObjectTable> objects = mCache.get(table);
            if (objects != null)
                objects.remove((object.id == null) ? String.valueOf(object.lid) : object.id);
        }

        public HashMap<String, Object> getUserInfo() {
            return mUserInfo;
        }

        /**
         * The id must be in the cache's key form: the id string, or the lid written as text for
         * classes without a uid.
         */
        @SuppressWarnings("unchecked")
        public <T extends ObjectTable> T getObject(Class<T> table, String id) {
            HashMap<String, ObjectTable> objects = mCache.get(table);
            return (objects != null) ? (T) objects.get(id) : null;
        }

        public SQLiteDatabase getDb() {
            return mDb;
        }

        /**
         * Runs the save on a background thread against WorkWithDataBase's database. The event is
         * posted only when something was written and it holds objects. The callback then runs on
         * the main thread with either onCompleted or onError. The callback is called without a
         * null check, so it must be supplied.
         */
        public void save(final Callback callback) {
            DalreTra.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        SaveEvent event = new SaveEvent();
                        if (save(WorkWithDataBase.getDb(), event) && event.hasObjects())
                            DalreTra.getEventBus().post(event);

                        DalreTra.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCompleted();
                            }
                        });
                    } catch (final Exception error) {
                        DalreTra.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(error);
                            }
                        });
                    }
                }
            });
        }

        /**
         * Returns true when at least one object was written. The transaction is opened only on
         * Honeycomb or later and only when Reminder objects are cached; otherwise each statement
         * runs on its own.
         */
        public boolean save(SQLiteDatabase db, SaveEvent event) throws Exception {
            mDb = db;
            boolean dbTransaction = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    mCache.containsKey(Reminder.class)) {
                mDb.beginTransactionNonExclusive();
                dbTransaction = true;
            }

            try {
                // One timestamp is taken for the whole save, when the first object is written, and
                // every written object receives that same value.
                long changed = 0;
                for (Class table : PRIORITY) {
                    HashMap<String, ObjectTable> objects = mCache.get(table);
                    if (objects == null || objects.size() <= 0)
                        continue;

                    for (ObjectTable object : objects.values()) {
                        object.onContextSave();
                        // onContextSave runs first, for every cached object. An object whose
                        // changed is null or 0 is forced to update, so it gets written and stamped
                        // even if it was never marked dirty.
                        if ((object.changed == null || object.changed == 0) && !object.mDeleted)
                            object.mUpdated = true;
                        if (object.mInserted || object.mDeleted || object.mUpdated) {
                            if (changed == 0)
                                changed = ZenDate.getUnixTimestamp();
                            object.changed = changed;
                            // A deleted object is only deleted, never saved, even if its inserted
                            // or updated flag is also set.
                            if (object.mDeleted) {
                                object.performDelete(db);
                            } else {
                                object.performSave(db);
                            }
                            // putObject also clears the object's flags, so a save without an event
                            // leaves the flags set as performSave left them.
                            if (event != null)
                                event.putObject(object);
                        }
                    }
                }

                // The flag is reset after committing so that the finally block does not call
                // endTransaction a second time.
                if (dbTransaction) {
                    mDb.setTransactionSuccessful();
                    mDb.endTransaction();
                    dbTransaction = false;
                }

                if (changed <= 0)
                    return false;
                // Example: when objects were stamped 1000, the client timestamp is set to 999.
                OAuthUtils.setLastClientTimestamp(changed - 1);

                return true;
            } finally {
                if (dbTransaction)
                    mDb.endTransaction();
                mDb = null;
            }
        }
    }

    /**
     * Context this object is registered in; saveNow and deleteNow set a temporary one when this is
     * null.
     */
    private Context mContext = null;
    /**
     * Stamp of the last write. Null or 0 makes Context.save write the object even when no flag is
     * set.
     */
    public Long changed;
    /**
     * String key. obtainId generates it as a random UUID only for classes where hasUidStatic is
     * true.
     */
    public String id;
    /**
     * Numeric key, used in place of id when id is null, both as the cache key and in the id = ?
     * filter.
     */
    public Long lid;
    protected boolean mInserted = false;
    protected boolean mDeleted = false;
    protected boolean mUpdated = false;
    /**
     * Set only by setChanged and read by isChanged; clearState and the save path leave it
     * unchanged.
     */
    protected boolean mChanged = false;
    /**
     * Per class, the ids whose deletion is pending. excludeDeletions hides them from queries until
     * performDelete removes the entry. Every access is synchronized on the map itself.
     */
    private static HashMap<Class<? extends ObjectTable>, ArrayList<String>> mDeletions =
            new HashMap<Class<? extends ObjectTable>, ArrayList<String>>();
    /**
     * Column names per escaped table name, filled by getSupportedDiffColumns; a null result is
     * cached as well and never queried again.
     */
    private static HashMap<String, String[]> mTableColumns = new HashMap<String, String[]>();

    public ObjectTable() {
    }

    /**
     * Loads the row whose id column equals the argument; throws ObjectNotFoundException when there
     * is none.
     */
    public ObjectTable(String _id) throws ObjectNotFoundException {
        this();
        refresh(_id);
    }

    /**
     * Loads through refresh(Long), which chooses the _id or id column according to the class.
     */
    public ObjectTable(Long _id) throws ObjectNotFoundException {
        this();
        refresh(_id);
    }

    public ObjectTable(ContentValues cv) throws Exception {
        this();
        fromContentValues(cv);
    }

    /**
     * An object with neither id nor lid is marked inserted even when the context does not change.
     * Otherwise the object moves from the old context's cache to the new one, and registerObject
     * recomputes its flags. Passing null only detaches it.
     */
    public void setContext(Context context) {
        if (id == null && lid == null)
            mInserted = true;

        if (mContext == context)
            return;

        if (mContext != null)
            mContext.unregisterObject(this);
        mContext = context;
        if (mContext != null)
            mContext.registerObject(this);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Also true for an object that has never been given an id or lid, even before any context
     * marks it.
     */
    public boolean isInserted() {
        return mInserted || (id == null && lid == null);
    }

    public boolean isUpdated() {
        return mUpdated;
    }

    public boolean isChanged() {
        return mChanged;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ObjectTable> T findFirstWithPredicate(Class<T> table, String predicate) {
        return findFirstWithPredicate(table, predicate, null);
    }

    /**
     * Asks search for at most one row; any exception is swallowed and gives null, the same result
     * as no match.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ObjectTable> T findFirstWithPredicate(Class<T> table, String predicate,
                                                                   String[] arguments) {
        ObjectTable result = null;
        try {
            ArrayList<T> objects = search(table, false, predicate, arguments, null, null, null, "1");
            result = (objects != null && objects.size() > 0) ? objects.get(0) : null;
        } catch (Exception e) {
        }
        return (T) result;
    }

    public static <T extends ObjectTable> ArrayList<T> findAll(Class<T> table, String predicate,
                                                               String sortBy, Integer limit) {
        return findAll(table, predicate, null, sortBy, limit);
    }

    /**
     * Returns null when the query fails but an empty list when no rows match, so callers can tell
     * the two cases apart.
     */
    public static <T extends ObjectTable> ArrayList<T> findAll(Class<T> table, String predicate,
                                                               String[] arguments, String sortBy, Integer limit) {
        ArrayList result = null;
        try {
            result = search(table, false, predicate, arguments, null, null, sortBy,
                    (limit != null) ? limit.toString() : null);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Goes through the class's public String constructor, which refreshes from the database. A
     * missing constructor or a missing row (ObjectNotFoundException wrapped by reflection) both
     * give null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ObjectTable> T getObject(Class<T> table, String id) {
        ObjectTable result = null;
        try {
            result = table.getConstructor(String.class).newInstance(id);
        } catch (Exception ex) {
        }
        return (T) result;
    }

    /**
     * Needs a public no-argument constructor; otherwise it returns null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ObjectTable> T getNew(Class<T> table) {
        ObjectTable result = null;
        try {
            result = table.getConstructor().newInstance();
        } catch (Exception ex) {
        }
        return (T) result;
    }

    /**
     * Backticks let a table name that is a keyword or has special characters work in SQL.
     */
    public static String getEscapedClassTable(Class<? extends ObjectTable> c) {
        return '`' + getClassTable(c) + '`';
    }

    /**
     * Calls the class's public static getSQLTable through reflection; on any failure it returns
     * null.
     */
    public static String getClassTable(Class<? extends ObjectTable> c) {
        String result = null;
        try {
            result = (String) c.getMethod("getSQLTable").invoke(null);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * getDeclaredField finds only a static field declared on c itself, not an inherited one. A
     * null result makes query select all columns.
     */
    public static String[] getColumns(Class<? extends ObjectTable> c) {
        String result[] = null;
        try {
            result = (String[]) c.getDeclaredField("columns").get(null);
        } catch (Exception ex) {
        }
        return result;
    }

    public static <T extends ObjectTable> ArrayList<T> search(Class<T> c, String predicate,
                                                              String[] arguments) {
        return search(c, false, predicate, arguments, null, null, null, null);
    }

    public static <T extends ObjectTable> ArrayList<T> search(Class<T> c, String predicate,
                                                              String[] arguments, String sortBy) {
        return search(c, false, predicate, arguments, null, null, sortBy, null);
    }

    /**
     * Example: sortBy "date" and ordering "DESC" give "date DESC". The ordering is ignored when
     * sortBy is null.
     */
    public static <T extends ObjectTable> ArrayList<T> search(Class<T> c, String predicate,
                                                              String[] arguments, String sortBy, String ordering) {
        String sort = null;
        if (sortBy != null) {
            sort = sortBy;
            if (ordering != null)
                sort += " " + ordering;
        }
        return search(c, false, predicate, arguments, null, null, sort, null);
    }

    /**
     * Queries the class's table, hiding ids pending deletion, and builds one object per row
     * through getNew and a row converter.
     */
    public static <T extends ObjectTable> ArrayList<T> search(Class<T> c, boolean distinct,
                                                              String predicate, String[] arguments, String groupBy, String having, String sortBy, String limit) {
        ArrayList<T> objects;
        Cursor cursor = null;
        try {
            cursor = WorkWithDataBase.getDb().query(distinct, getEscapedClassTable(c), getColumns(c),
                    excludeDeletions(c, predicate), arguments, groupBy, having, sortBy, limit);

            Method fromCursor = null;
            Method fromContentValues = null;
            objects = new ArrayList<T>(cursor.getCount());

            // With no rows an empty list is returned, and the finally block still closes the
            // cursor.
            if (!cursor.moveToFirst())
                return objects;

            // getDeclaredMethod finds only methods declared on c itself. A fromCursor there wins;
            // otherwise a fromContentValues declared there is used; if neither exists, the virtual
            // fromContentValues is called.
            try {
                fromCursor = c.getDeclaredMethod("fromCursor", Cursor.class);
            } catch (Exception ex) {
                try {
                    fromContentValues = c.getDeclaredMethod("fromContentValues", ContentValues.class);
                } catch (Exception ex1) {
                }
            }

            do {
                T object = getNew(c);
                try {
                    if (fromCursor != null) {
                        fromCursor.invoke(object, cursor);
                    } else {
                        ContentValues cv = new ContentValues(cursor.getColumnCount());
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        if (fromContentValues != null)
                            fromContentValues.invoke(object, cv);
                        else
                            object.fromContentValues(cv);
                    }
                    objects.add(object);
                } catch (Exception ex) {
                    DalreTra.uncaughtException(ex);
                }
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return objects;
    }

    public static <T extends ObjectTable> ArrayList<T> loadAll(Class<T> c, String sortBy,
                                                               String ordering) throws Exception {
        return search(c, null, null, sortBy, ordering);
    }

    public static <T extends ObjectTable> ArrayList<T> loadAll(Class<T> c) throws Exception {
        return search(c, null, null);
    }

    public static String[] getSupportedDiffColumns(Class<? extends ObjectTable> o) {
        String tableName = getEscapedClassTable(o);
        if (mTableColumns.containsKey(tableName))
            return mTableColumns.get(tableName);

        String[] result = null;
        SQLiteDatabase db = WorkWithDataBase.getDb();
        Cursor c = null;
        try {
            c = db.rawQuery("pragma table_info(" + tableName + ")", null);
            if (c.moveToFirst()) {
                result = new String[c.getCount()];
                for (int i = 0; ; i++) {
                    result[i] = c.getString(1);
                    if (!c.moveToNext())
                        break;
                }
            }
        } finally {
            if (c != null)
                c.close();
        }

        mTableColumns.put(tableName, result);

        return result;
    }

    /**
     * Counts matching rows with count(*), excluding ids pending deletion; it returns 0 when the
     * cursor gives no row.
     */
    public static int count(Class<? extends ObjectTable> c, String predicate, String[] arguments)
            throws Exception {
        Cursor cursor = null;
        try {
            cursor = WorkWithDataBase.getDb().query(getEscapedClassTable(c), new String[]{"count(*)"},
                    excludeDeletions(c, predicate), arguments, null, null, null);
            return (cursor.moveToFirst()) ? cursor.getInt(0) : 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Copies every entry as text. The "changed" value is replaced by what ZenUtils.min returns for
     * the given changed and the parsed value. A non-numeric "changed" throws
     * NumberFormatException.
     */
    public static ObjectTable importRow(Context context, Class<? extends ObjectTable> c,
                                        Map<String, String> obj, Long changed, boolean notify) throws Exception {
        ContentValues row = new ContentValues();
        for (String key : obj.keySet()) {
            String value = obj.get(key);
            if (key.equals("changed"))
                row.put("changed", ZenUtils.min(new Long[]{changed, Long.valueOf(value)}).toString());
            else
                row.put(key, value);
        }

        return importRow(context, c, row, notify);
    }

    /**
     * Imports without a context and always posts the event, even when the row was skipped and the
     * event is empty.
     */
    public static <T extends ObjectTable> T importRow(Class<T> c, JSONObject obj)
            throws Exception {
        SaveEvent event = new SaveEvent();
        T object = importRow(null, c, obj, event);
        DalreTra.getEventBus().post(event);
        return object;
    }

    /**
     * JSON null and JSONObject.NULL become SQL NULL. A JSONArray is passed through ZenUtils.join
     * with a comma separator, and every other value is stored as its toString() text.
     */
    public static <T extends ObjectTable> T importRow(Context context, Class<T> c,
                                                      JSONObject obj, SaveEvent event) throws Exception {
        ContentValues row = new ContentValues();
        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = obj.get(key);
            if (value != null && !JSONObject.NULL.equals(value)) {
                if (value instanceof JSONArray)
                    value = ZenUtils.join(",", value);
                row.put(key, value.toString());
            } else {
                row.putNull(key);
            }
        }

        return importRow(context, c, row, event);
    }

    /**
     * Asks for the re-read object only when an event is given, then files it in the event, which
     * also clears its flags.
     */
    public static <T extends ObjectTable> T importRow(Context context, Class<T> c,
                                                      ContentValues row, SaveEvent event) throws Exception {
        T object = importRow(context, c, row, event != null);
        if (event != null && object != null)
            event.putObject(object);
        return object;
    }

    /**
     * Steps: run an optional per-class static hook, require an id, decide between insert and
     * update, write the row, and then, only when notify is set, re-read the row as an object with
     * its flags set.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ObjectTable> T importRow(
            Context context, Class<T> c, ContentValues row, boolean notify) throws Exception {
        SQLiteDatabase db = WorkWithDataBase.getDb();

        try {
            // getDeclaredMethod finds only a static onBeforeImportObject declared on c itself; a
            // class without one keeps the row as it is. The hook may return null to skip the row,
            // and exceptions it throws reach the caller wrapped by reflection.
            row = (ContentValues) c.getDeclaredMethod("onBeforeImportObject", SQLiteDatabase.class, Context.class,
                    ContentValues.class).invoke(null, db, context, row);
        } catch (NoSuchMethodException ex) {
        }

        // A row without an id is skipped and null is returned.
        String id = (row == null) ? null : row.getAsString("id");
        if (id == null)
            return null;

        String _id = row.getAsString("_id");
        // Without _id, the existing row is looked up by id. When it exists, _id takes that row's
        // id and the row is updated; otherwise _id stays null and the row is inserted. The literal
        // text "null" forces an insert.
        if (_id == null) {
            Cursor cursor = null;
            try {
                cursor = db.query(getEscapedClassTable(c), new String[]{"id"}, "id = ?",
                        new String[]{id}, null, null, null);
                if (cursor.moveToFirst())
                    _id = cursor.getString(0);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else if (_id.equals("null")) {
            _id = null;
        }

        // _id is not a column to write. Escaping against the class keeps only keys that are real
        // table columns, so unknown keys are dropped.
        row.remove("_id");
        row = escapeColumns(row, c);

        if (_id == null) {
            db.insertOrThrow(getEscapedClassTable(c), null, row);
        } else {
            int affected = db.update(getEscapedClassTable(c), row, "id = ?", new String[]{_id});
            // When the update matches no row, a deletion record (class table, object id, stamp) is
            // written, the row is not inserted, and null is returned.
            if (affected == 0) {
                ContentValues deletion = new ContentValues(3);
                deletion.put("object", getClassTable(c));
                deletion.put("object_id", id);
                deletion.put("stamp", ZenDate.getUnixTimestamp());
                db.insertOrThrow("deletion", null, deletion);
                return null;
            }
        }

        // Without notify the row is still written, but null is returned.
        if (!notify)
            return null;

        // search applies excludeDeletions, so a row whose deletion is pending is not returned and
        // null results.
        ArrayList<T> objects = search(c, "id = ?", new String[]{id});
        if (objects.size() > 0) {
            T object = objects.get(0);
            if (_id == null)
                object.mInserted = true;
            else
                object.mUpdated = true;
            object.onImport();
            return object;
        }
        return null;
    }

    /**
     * Default hook that returns the row unchanged. importRow only sees a version declared on the
     * imported class itself, which may transform the row or return null to skip it.
     */
    public static ContentValues onBeforeImportObject(SQLiteDatabase sql, Context context, ContentValues row)
            throws Exception {
        return row;
    }

    public static void onImportTable(SQLiteDatabase db, Context context) throws Exception {
    }

    /**
     * Appends an id NOT IN clause when the class has registered deletions. Example: predicate
     * "amount > 0" with pending ids a and b on a uid class gives "amount > 0 AND id NOT IN ('a',
     * 'b')", and with ids 3 and 7 on a class without uid gives " id NOT IN (3,7)". With nothing
     * registered the predicate is returned unchanged, null included.
     */
    protected static String excludeDeletions(Class<? extends ObjectTable> c, String predicate) {
        synchronized (mDeletions) {
            if (mDeletions.containsKey(c)) {
                if (predicate != null && predicate.length() > 0)
                    predicate += " AND";
                else
                    predicate = "";

                if (hasUidStatic(c)) {
                    predicate += " id NOT IN ('" + ZenUtils.join("', '", mDeletions.get(c)) + "')";
                } else {
                    predicate += " id NOT IN (" + ZenUtils.join(",", mDeletions.get(c)) + ")";
                }
            }
        }

        return predicate;
    }

    /**
     * Null becomes the text "null", which cvGet, readCursor and escapeColumns treat as SQL NULL.
     * BigDecimal drops trailing zeros in plain form: 12.500 gives "12.5" and 100.00 gives "100".
     */
    private static String getStringValue(Object value) {
        return (value == null) ? "null" : (value instanceof Date) ?
                ZenDate.format("_yyyy_-_MM_-_dd_", (Date) value) :
                (value instanceof BigDecimal) ? ((BigDecimal) value).stripTrailingZeros().toPlainString() :
                        value.toString();
    }

    /**
     * Converts values to what org.json accepts. Maps become JSONObject and collections or object
     * arrays become JSONArray, each converted recursively. Empty collections and arrays become
     * JSONObject.NULL, not an empty array.
     */
    public static Object getJsonValue(Object value) throws Exception {
        if (value == null)
            value = JSONObject.NULL;
        if (value instanceof BigDecimal) {
            value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
        } else if (value instanceof Date) {
            value = ZenDate.format("_yyyy_-_MM_-_dd_", (Date) value);
        } else if (value instanceof Map<?, ?>) {
            JSONObject json = new JSONObject();
            Map<?, ?> map = ((Map<?, ?>) value);
            for (Object key : map.keySet())
                json.put(key.toString(), getJsonValue(map.get(key)));
            value = json;
        } else if (value instanceof Collection<?>) {
            Collection<?> array = (Collection<?>) value;
            if (array.size() == 0) {
                value = JSONObject.NULL;
            } else {
                JSONArray jsonArray = new JSONArray();
                for (Object element : array)
                    jsonArray.put(getJsonValue(element));
                value = jsonArray;
            }
        } else if (value.getClass().isArray()) {
            Object[] array = (Object[]) value;
            if (array.length == 0) {
                value = JSONObject.NULL;
            } else {
                JSONArray jsonArray = new JSONArray();
                for (Object element : array)
                    jsonArray.put(getJsonValue(element));
                value = jsonArray;
            }
        }
        return value;
    }

    /**
     * Collections are stored as one comma-joined string, skipping items that format to empty text.
     * Example: ["a", "", "b"] gives "a,b". An empty collection ends up null and is stored as SQL
     * NULL.
     */
    public static void cvPut(ContentValues cv, String key, Object value) {
        if (value instanceof Collection<?>) {
            String collection = null;
            for (Object item : (Collection<?>) value) {
                String str = getStringValue(item);
                if (str.length() <= 0)
                    continue;
                if (collection != null)
                    collection += "," + str;
                else
                    collection = str;
            }
            value = collection;
        }
        if (value == null)
            cv.putNull(key);
        else
            cv.put(key, getStringValue(value));
    }

    /**
     * Does nothing when the target or the key is null, so callers need no check.
     */
    public static void jsonPut(JSONObject obj, String key, Object value) throws Exception {
        if (obj == null || key == null)
            return;
        obj.put(key, getJsonValue(value));
    }

    /**
     * A null key writes a bare value, as the recursive calls do for array elements; otherwise a
     * named field is written. Null, JSONObject.NULL and empty collections or arrays all become
     * JSON null, and Dates become formatted strings before the type checks.
     */
    public static void jsonPut(JsonGenerator gen, String key, Object value) throws Exception {
        if (value == null || JSONObject.NULL.equals(value)) {
            if (key == null)
                gen.writeNull();
            else
                gen.writeNullField(key);
            return;
        }

        if (value instanceof Date) {
            value = ZenDate.format("_yyyy_-_MM_-_dd_", (Date) value);
        }

        if (value instanceof Long) {
            if (key == null)
                gen.writeNumber((Long) value);
            else
                gen.writeNumberField(key, (Long) value);
        } else if (value instanceof BigDecimal) {
            if (key == null)
                gen.writeNumber((BigDecimal) value);
            else
                gen.writeNumberField(key, (BigDecimal) value);
        } else if (value instanceof Integer) {
            if (key == null)
                gen.writeNumber((Integer) value);
            else
                gen.writeNumberField(key, (Integer) value);
        } else if (value instanceof String) {
            if (key == null)
                gen.writeString((String) value);
            else
                gen.writeStringField(key, (String) value);
        } else if (value instanceof Double) {
            if (key == null)
                gen.writeNumber((Double) value);
            else
                gen.writeNumberField(key, (Double) value);
        } else if (value instanceof Float) {
            if (key == null)
                gen.writeNumber((Float) value);
            else
                gen.writeNumberField(key, (Float) value);
        } else if (value instanceof Collection<?>) {
            Collection<?> array = (Collection<?>) value;
            if (array.size() == 0) {
                if (key == null)
                    gen.writeNull();
                else
                    gen.writeNullField(key);
            } else {
                if (key == null)
                    gen.writeStartArray();
                else
                    gen.writeArrayFieldStart(key);
                for (Object element : array)
                    jsonPut(gen, null, element);
                gen.writeEndArray();
            }
        } else if (value.getClass().isArray()) {
            Object[] array = (Object[]) value;
            if (array.length == 0) {
                if (key == null)
                    gen.writeNull();
                else
                    gen.writeNullField(key);
            } else {
                if (key == null)
                    gen.writeStartArray();
                else
                    gen.writeArrayFieldStart(key);
                for (Object element : array)
                    jsonPut(gen, null, element);
                gen.writeEndArray();
            }
        } else if (value instanceof JSONObject) {
            if (key != null)
                gen.writeFieldName(key);
            gen.writeStartObject();
            JSONObject json = (JSONObject) value;
            for (Iterator<?> iterator = json.keys(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                value = json.get(key);
                jsonPut(gen, key, value);
            }
            gen.writeEndObject();
        } else {
            if (key == null)
                gen.writeObject(value);
            else
                gen.writeObjectField(key, value);
        }
    }

    /**
     * Returns null for a null JSON or key, a missing key (JSONException), JSON null, unparsable
     * numbers, and any requested type other than Long, Boolean, Integer, Double, String, Date or
     * BigDecimal. Dates are parsed as yyyy-MM-dd and then passed through ZenDate.getDayWithOffset
     * with offset 0.
     */
    @SuppressWarnings("unchecked")
    public static <T> T jsonGet(Class<T> c, JSONObject json, String key) {
        Object result;

        try {
            if (json == null || key == null ||
                    JSONObject.NULL.equals(json.get(key))) {
                result = null;
            } else if (c.equals(Long.class)) {
                result = Long.valueOf(json.getLong(key));
            } else if (c.equals(Boolean.class)) {
                result = Boolean.valueOf(json.getBoolean(key));
            } else if (c.equals(Integer.class)) {
                result = Integer.valueOf(json.getInt(key));
            } else if (c.equals(Double.class)) {
                result = json.getDouble(key);
            } else {
                result = json.getString(key);
                if (c.equals(String.class))
                    return (T) result;
                if (c.equals(Date.class)) {
                    try {
                        Long millis = ZenDate.parse((String) result, "yyyy-MM-dd");
                        return (T) ZenDate.getDayWithOffset(new Date(millis.longValue()), 0);
                    } catch (Exception ex) {
                    }
                    result = null;
                } else if (c.equals(BigDecimal.class)) {
                    result = new BigDecimal((String) result).stripTrailingZeros();
                } else {
                    result = null;
                }
            }
        } catch (JSONException ex) {
            result = null;
        } catch (NumberFormatException ex) {
            result = null;
        }

        return (T) result;
    }

    public static <T> T cvGet(Class<T> c, ContentValues cv, String key) {
        return cvGet(c, cv, key, false);
    }

    /**
     * Null or the text "null" gives null, except Boolean, which gives FALSE unless strictTypes is
     * set. Boolean is false only for "false" or "0", so "1" and "yes" both give true. Malformed
     * BigDecimal or UUID text throws. A Date that fails to parse falls through to the class's
     * String constructor, as any other unlisted type does, and null is returned when that fails.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cvGet(Class<T> c, ContentValues cv, String key, boolean strictTypes) {
        String strValue = cv.getAsString(key);
        Object result = strValue;
        if (result == null || strValue.equals("null")) {
            if (c.equals(Boolean.class) && !strictTypes)
                result = Boolean.FALSE;
            else
                result = null;
        } else if (c == Long.class) {
            result = cv.getAsLong(key);
        } else if (c == String.class) {
            return (T) strValue;
        } else if (c == BigDecimal.class) {
            result = new BigDecimal(strValue).stripTrailingZeros();
        } else if (c == Integer.class) {
            result = cv.getAsInteger(key);
        } else if (c == Float.class) {
            result = cv.getAsFloat(key);
        } else if (c == Double.class) {
            result = cv.getAsDouble(key);
        } else if (c == Boolean.class) {
            result = !(strValue.equals("false") || strValue.equals("0"));
        } else if (c == UUID.class) {
            result = UUID.fromString(strValue);
        } else {
            if (c == Date.class) {
                try {
                    Long millis = ZenDate.parse(strValue, "yyyy-MM-dd");
                    return (T) new Date(millis.longValue());
                } catch (Exception ex) {
                }
            }

            try {
                result = c.getDeclaredConstructor(String.class).newInstance(strValue);
            } catch (Exception ex) {
                result = null;
            }
        }

        return (T) result;
    }

    public static <T> T readCursor(Class<T> c, Cursor cur, int index) {
        return readCursor(c, cur, index, false);
    }

    /**
     * Same rules as cvGet, but numbers are read with the cursor's typed getters at the given
     * column index.
     */
    @SuppressWarnings("unchecked")
    public static <T> T readCursor(Class<T> c, Cursor cur, int index, boolean strictTypes) {
        String strValue = cur.getString(index);
        Object result = strValue;
        if (result == null || strValue.equals("null")) {
            if (c.equals(Boolean.class) && !strictTypes)
                result = Boolean.FALSE;
            else
                result = null;
        } else if (c == Long.class) {
            result = cur.getLong(index);
        } else if (c == String.class) {
            return (T) strValue;
        } else if (c == BigDecimal.class) {
            result = new BigDecimal(strValue).stripTrailingZeros();
        } else if (c == Integer.class) {
            result = cur.getInt(index);
        } else if (c == Float.class) {
            result = cur.getFloat(index);
        } else if (c == Double.class) {
            result = cur.getDouble(index);
        } else if (c == Boolean.class) {
            result = !(strValue.equals("false") || strValue.equals("0"));
        } else if (c == UUID.class) {
            result = UUID.fromString(strValue);
        } else {
            if (c == Date.class) {
                try {
                    Long millis = ZenDate.parse(strValue, "yyyy-MM-dd");
                    return (T) new Date(millis.longValue());
                } catch (Exception ex) {
                }
            }

            try {
                result = c.getDeclaredConstructor(String.class).newInstance(strValue);
            } catch (Exception ex) {
                result = null;
            }
        }

        return (T) result;
    }

    /**
     * Adding the same id twice is ignored; the list is created on the first registration for the
     * class.
     */
    public static void registerDeletion(Class<? extends ObjectTable> c, String uid) {
        synchronized (mDeletions) {
            if (!mDeletions.containsKey(c))
                mDeletions.put(c, new ArrayList<String>());
            if (!mDeletions.get(c).contains(uid))
                mDeletions.get(c).add(uid);
        }
    }

    public static ContentValues escapeColumns(ContentValues cv) {
        return escapeColumns(cv, null);
    }

    /**
     * With a table, only keys that are real columns are kept, in the table's column order. Without
     * one, every key is kept. Keys get backticks unless they already start with one, and values
     * are stored as text. Example: key amount with value 12 gives "`amount`" = "12", and a null
     * value gives the text "null", which is stored as SQL NULL.
     */
    public static ContentValues escapeColumns(ContentValues cv, Class table) {
        ContentValues result = new ContentValues();
        String[] columns = (table != null) ? getSupportedDiffColumns(table) : null;
        if (columns != null) {
            for (String key : columns) {
                if (!cv.containsKey(key))
                    continue;
                String str = String.valueOf(cv.get(key));
                if (key.charAt(0) != '`')
                    key = '`' + key + '`';
                if (str != null && !str.equals("null")) {
                    result.put(key, str);
                } else {
                    result.putNull(key);
                }
            }
        } else {
            for (Map.Entry<String, Object> entry : cv.valueSet()) {
                String str = String.valueOf(entry.getValue());
                String key = entry.getKey();
                if (key.charAt(0) != '`')
                    key = '`' + key + '`';
                if (str != null && !str.equals("null")) {
                    result.put(key, str);
                } else {
                    result.putNull(key);
                }
            }
        }

        return result;
    }

    /**
     * Uses a static getDiffName declared on c itself, or the table name when there is none.
     */
    public static String getDiffName(Class c) {
        String result;
        try {
            result = (String) c.getDeclaredMethod("getDiffName").invoke(null);
        } catch (Exception ex) {
            result = getClassTable(c);
        }
        return result;
    }

    /**
     * For the five classes listed, obtainId does not generate ids, and excludeDeletions writes
     * their ids unquoted. Every other class is treated as keyed by a string id.
     */
    private static boolean hasUidStatic(Class<? extends ObjectTable> c) {
        return c != Company.class && c != ForeignFormat.class && c != Phone.class &&
                c != Instrument.class && c != User.class;
    }

    public abstract void fromContentValues(ContentValues cv);

    public abstract void fromCursor(Cursor cursor) throws Exception;

    public abstract ContentValues toContentValues() throws Exception;

    public abstract void writeToJSON(JsonGenerator generator) throws Exception;

    /**
     * Resets only the save flags; mChanged is kept.
     */
    public final void clearState() {
        mInserted = false;
        mUpdated = false;
        mDeleted = false;
    }

    /**
     * Classes with a uid reload by id and the others by lid.
     */
    public final void refresh() throws ObjectNotFoundException {
        if (hasUid())
            refresh(id);
        else
            refresh(lid);
    }

    public final void refresh(String _id) throws ObjectNotFoundException {
        String where = "id = ?";
        String[] whereArgs = new String[]{String.valueOf(_id)};
        List<ContentValues> objects = WorkWithDataBase.readDataBase(null,
                getEscapedClassTable(getClass()), null, where, whereArgs, null, null);
        if (objects.size() == 0)
            throw new ObjectNotFoundException("Local id: " + _id);
        fromContentValues(objects.get(0));
    }

    /**
     * Filters on the _id column, except for the four listed classes, which filter on id. Example:
     * a Company with lid 5 queries "id = ?" with "5".
     */
    public final void refresh(Long _id) throws ObjectNotFoundException {
        String where = "_id";
        if (getClass().equals(Instrument.class) || getClass().equals(Company.class)
                || getClass().equals(User.class) || getClass().equals(SMS.class))
            where = "id";
        where += " = ?";
        String[] whereArgs = new String[]{String.valueOf(_id)};
        List<ContentValues> objects = WorkWithDataBase.readDataBase(null,
                getEscapedClassTable(getClass()), null, where, whereArgs, null, null);
        if (objects.size() == 0)
            throw new ObjectNotFoundException("Local id: " + _id);
        fromContentValues(objects.get(0));
    }

    public final void save() {
        save(true, null);
    }

    public final void save(Callback callback) {
        save(true, callback);
    }

    /**
     * With no event it queues an asynchronous save and returns true at once. With an event it
     * saves synchronously without posting, and any exception gives false.
     */
    public final boolean save(SaveEvent event) {
        if (event == null) {
            save();
        } else {
            try {
                saveNow(WorkWithDataBase.getDb(), event, false);
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    public final void saveNow() throws Exception {
        saveNow(WorkWithDataBase.getDb(), null, false);
    }

    /**
     * Writes the object now on the given database. Objects already marked deleted are skipped.
     * Without a context, a temporary one holding only this object is used and then dropped. With
     * an existing context, that context's save writes every object cached in it, not only this
     * one.
     */
    public final void saveNow(SQLiteDatabase db, SaveEvent event, boolean notify)
            throws Exception {
        if (mDeleted)
            return;

        if (id == null && lid == null) {
            mInserted = true;
            obtainId();
        }

        if (!mInserted)
            mUpdated = true;

        boolean createContext = (mContext == null);

        // The event is created only when notify is set, which is why the later hasObjects check is
        // reached only under notify.
        if (event == null && notify)
            event = new SaveEvent();

        if (createContext) {
            mContext = new Context();
            mContext.registerObject(this);
        }

        mContext.save(db, event);

        if (createContext)
            mContext = null;

        if (notify && event.hasObjects())
            DalreTra.getEventBus().post(event);
    }

    /**
     * Does nothing for classes without a uid or objects that already have an id; those objects
     * rely on lid.
     */
    public final void obtainId() {
        if (id == null && hasUid()) {
            id = UUID.randomUUID().toString();
            mInserted = true;
        }
    }

    /**
     * Stamps changed with the current time before the background save when asked to. saveNow then
     * runs with notify, so the event is posted.
     */
    public final void save(boolean setTimestamp, final Callback callback) {
        if (setTimestamp)
            changed = ZenDate.getUnixTimestamp();
        performBackgroundDbRunnable(new DbRunnable() {
            @Override
            public void run(SQLiteDatabase db) throws Exception {
                ObjectTable.this.saveNow(db, null, true);
            }
        }, callback);
    }

    public final void delete() {
        delete(null);
    }

    public final void deleteNow() throws Exception {
        deleteNow(WorkWithDataBase.getDb(), null, false);
    }

    /**
     * An object that was never stored needs no database work: it is marked deleted only when
     * notify is false, and nothing is posted. Otherwise its id is registered as pending, so
     * searches hide it at once, and the context save deletes the row and removes the pending
     * entry.
     */
    public final void deleteNow(SQLiteDatabase db, SaveEvent event, boolean notify)
            throws Exception {
        mInserted = false;
        mUpdated = false;

        if (id == null && lid == null) {
            if (!notify)
                mDeleted = true;
            return;
        }

        registerDeletion(getClass(), (id == null) ? String.valueOf(lid) : id);
        mDeleted = true;

        if (event == null && notify)
            event = new SaveEvent();

        boolean createContext = (mContext == null);

        if (createContext) {
            mContext = new Context();
            mContext.registerObject(this);
        }

        mContext.save(db, event);

        if (createContext)
            mContext = null;

        if (notify && event.hasObjects())
            DalreTra.getEventBus().post(event);
    }

    /**
     * Flags are set, and the deletion is registered on the caller's thread, so queries exclude the
     * object before the background delete runs. An object with no id or lid completes at once
     * through the callback on the main thread. deleteNow registers the id again, and the duplicate
     * is ignored.
     */
    public final void delete(final Callback callback) {
        mInserted = false;
        mUpdated = false;
        mDeleted = true;

        if (id == null && lid == null) {
            if (callback != null) {
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted();
                    }
                });
            }
            return;
        }

        registerDeletion(getClass(), (id == null) ? String.valueOf(lid) : id);

        performBackgroundDbRunnable(new DbRunnable() {
            @Override
            public void run(SQLiteDatabase db) throws Exception {
                ObjectTable.this.deleteNow(db, null, true);
            }
        }, callback);
    }

    /**
     * Marks the object for update with a fresh stamp; Context.save then replaces that stamp with
     * its shared value.
     */
    public final void setChangedNow() {
        changed = ZenDate.getUnixTimestamp();
        mUpdated = true;
    }

    public final void setInserted() {
        mInserted = true;
    }

    public final void setUpdated() {
        mUpdated = true;
    }

    public final void setChanged() {
        mChanged = true;
    }

    /**
     * Runs on a background thread with WorkWithDataBase's database. Any exception is caught and,
     * when a callback is given, passed to onError on the main thread; success calls onCompleted.
     * Without a callback, errors are dropped.
     */
    protected void performBackgroundDbRunnable(DbRunnable dbRunnable, final Callback callback) {
        final DbRunnable runnable = dbRunnable;
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    runnable.run(WorkWithDataBase.getDb());
                } catch (Exception ex) {
                    error = ex;
                }
                final Exception e = error;
                if (callback != null) {
                    DalreTra.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (e == null)
                                callback.onCompleted();
                            else
                                callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Updates existing objects by id and falls back to insert when no row matched. Before
     * inserting an object that already has a key, it checks the deletion table and skips the
     * object when it is recorded there. An insert that hits a constraint falls back to update. The
     * final flags record what happened, and onSave runs only after a write.
     */
    protected void performSave(SQLiteDatabase db) throws Exception {
        boolean insert = (id == null && lid == null) || mInserted;
        boolean update = !insert;

        try {
            if (update) {
                validateForUpdate();
                ContentValues cv = toContentValues();
                onBeforeSave(cv);
                // The filter value is the lid as text when id is null. Example: id null and lid 7
                // give "7".
                if (db.update(getEscapedClassTable(getClass()), escapeColumns(cv), "id = ?",
                        new String[]{String.valueOf((id == null && lid != null) ? lid : id)}) == 0) {
                    insert = true;
                    update = false;
                }
            }

            if (insert) {
                // Only objects that already carry an id or lid can have a deletion record, so new
                // objects skip the lookup.
                if ((id != null || lid != null) && shouldRegisterDeletion()) {
                    String query = "SELECT object_id FROM `deletion` WHERE object = ? AND object_id = ? LIMIT 1";
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery(query, new String[]{getClassTable(getClass()),
                                (id == null) ? String.valueOf(lid) : id});
                        if (cursor.moveToFirst()) {
                            // object has been deleted
                            insert = false;
                            update = false;
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }

                if (insert) {
                    try {
                        validateForInsert();
                        obtainId();
                        ContentValues cv = toContentValues();
                        onBeforeSave(cv);
                        db.insertOrThrow(getEscapedClassTable(getClass()), null, escapeColumns(cv));
                    } catch (SQLiteConstraintException ex) {
                        validateForUpdate();
                        ContentValues cv = toContentValues();
                        onBeforeSave(cv);
                        if (db.update(getEscapedClassTable(getClass()), escapeColumns(cv), "id = ?",
                                new String[]{String.valueOf((id == null && lid != null) ? lid : id)}) == 0) {
                            insert = false;
                            update = false;
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                }
            }

            // Neither a write nor a skip leaves the object flagged deleted, so SaveEvent.putObject
            // files it under deleted. Otherwise the matching flag is set and onSave runs.
            if (!insert && !update) {
                mInserted = false;
                mUpdated = false;
                mDeleted = true;
            } else {
                mDeleted = false;
                if (insert)
                    mInserted = true;
                if (update)
                    mUpdated = true;
                onSave();
            }
        } catch (Exception ex) {
            // Every failure is reported before it is rethrown, so Context.save rolls back its
            // transaction and the caller still sees the error.
            DalreTra.reportException(ex);
            throw ex;
        }
    }

    /**
     * Deletes the row by id (or lid as text). When shouldRegisterDeletion allows, it records a
     * deletion row so that later inserts of the same id are skipped. It then removes the id from
     * the pending set. That removal needs the class's list to exist, which delete and deleteNow
     * ensure by calling registerDeletion first.
     */
    protected void performDelete(SQLiteDatabase db) throws Exception {
        try {
            validateForDelete();
            onBeforeDelete();

            if (id != null || lid != null) {
                String id = (this.id == null) ? String.valueOf(lid) : this.id;
                db.delete(getEscapedClassTable(getClass()), "id = ?", new String[]{id});
                if (shouldRegisterDeletion()) {
                    try {
                        ContentValues row = new ContentValues();
                        row.put("object", getClassTable(getClass()));
                        row.put("object_id", id);
                        row.put("stamp", ZenDate.getUnixTimestamp());
                        db.insert("deletion", null, row);
                    } catch (SQLiteConstraintException ex) {
                    }
                }
                synchronized (mDeletions) {
                    mDeletions.get(getClass()).remove(id);
                }
            }

            mDeleted = true;
            onDelete();
        } catch (Exception ex) {
            DalreTra.reportException(ex);
            throw ex;
        }
    }

    /**
     * Called by importRow on the re-read object after its inserted or updated flag is set.
     */
    protected void onImport() {
    }

    /**
     * Default export ignores the context and writes the object through writeToJSON.
     */
    public void export(Context context, JsonGenerator generator) throws Exception {
        writeToJSON(generator);
    }

    /**
     * Runs in performSave just before obtainId and the insert; throwing aborts the save.
     */
    public void validateForInsert() throws Exception {
    }

    /**
     * Runs before each update attempt, including the retry after an insert constraint failure.
     */
    public void validateForUpdate() throws Exception {
    }

    public void validateForDelete() throws Exception {
    }

    /**
     * Called for every cached object in a class at the start of its turn in Context.save, before
     * the dirty check, even when the object ends up unwritten.
     */
    protected void onContextSave() {
    }

    /**
     * Receives the unescaped values before each write and may change them; escapeColumns then runs
     * on the result.
     */
    protected void onBeforeSave(ContentValues cv) throws Exception {
    }

    protected void onSave() throws Exception {
    }

    protected void onBeforeDelete() throws Exception {
    }

    protected void onDelete() throws Exception {
    }

    /**
     * Returning false skips both the deletion-table lookup before an insert and the deletion row
     * written on delete.
     */
    protected boolean shouldRegisterDeletion() {
        return true;
    }

    /**
     * For uid classes where either id is set, only the ids are compared, whatever the concrete
     * class. Otherwise the objects must share a class and a lid. Example: two objects without a
     * uid, of the same class and both with lid 3, are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || (!(o instanceof ObjectTable)))
            return false;

        ObjectTable object = (ObjectTable) o;
        if (object.hasUid() != hasUid())
            return false;
        if (hasUid() && (object.id != null || id != null))
            return ZenUtils.objectEqual(object.id, id);
        if (object.getClass() != getClass())
            return false;
        return ZenUtils.objectEqual(object.lid, lid);
    }

    @Override
    public int hashCode() {
        // Hashes the id when present, else the lid, else falls back to identity, so unsaved
        // objects are equal only to themselves in hash-based collections.
        return (id != null) ? id.hashCode() : ((lid != null) ? lid.hashCode() : super.hashCode());
    }

    /**
     * Key for grouping in the Context cache and in SaveEvent; subclasses may return another class
     * to share a group.
     */
    protected Class<? extends ObjectTable> getObjectClass() {
        return getClass();
    }

    /**
     * Depends only on the concrete class, through the fixed list in hasUidStatic.
     */
    private boolean hasUid() {
        return (hasUidStatic(getClass()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * If toContentValues fails or returns null, an empty ContentValues is written, so the class is
     * always followed by one set of values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(getClass());
        // the reader expects exactly one set of values after the class
        ContentValues cv = new ContentValues();
        try {
            ContentValues values = toContentValues();
            if (values != null)
                cv = values;
        } catch (Exception ex) {
        }
        cv.writeToParcel(dest, flags);
    }

    /**
     * Rebuilds the object from the serialized class and values. Any failure returns null, or an
     * object left partly filled when fromContentValues throws midway.
     */
    public static final Parcelable.Creator<ObjectTable> CREATOR =
            new Parcelable.Creator<ObjectTable>() {
                @SuppressWarnings("unchecked")
                @Override
                public ObjectTable createFromParcel(Parcel source) {
                    Class<ObjectTable> c = (Class<ObjectTable>) source.readSerializable();
                    ObjectTable object = null;
                    try {
                        object = ObjectTable.getNew(c);
                        object.fromContentValues(ContentValues.CREATOR.createFromParcel(source));
                    } catch (Exception ex) {
                    }
                    return object;
                }

                @Override
                public ObjectTable[] newArray(int size) {
                    return new ObjectTable[size];
                }
            };
}
