/*
 * Represents one row of the merchant table and converts it between ContentValues, a cursor row and
 * JSON. onBeforeSave and onBeforeDelete override ObjectTable hooks. They keep the payee text and
 * merchant reference in the transaction, reminderMarker and reminder tables in step with this
 * record. When mergeOnChange is set, merge looks up other records with the same lower-cased title
 * and a non-null user. On save it folds this record into the first match; on delete it redirects
 * rows to that match. oldTitle should be set before a title edit if a later delete must match on
 * the previous name.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonGenerator;

import java.util.ArrayList;

import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

/**
 * Класс — торговая точка
 */

public class Merchant extends ObjectTable {

    public static final int EVENT_CODE = 10005;

    public String title;
    public Long user;

    public boolean mergeOnChange; // Если true, то при сохранении или удалении будет произведено слияние

    public String oldTitle; // Исходное название до изменения; при удалении со слиянием используется для поиска совпадений

    /**
     * The user id comes from the current profile; if that lookup throws, user stays null and
     * writeToJSON fills it in later.
     */
    public Merchant() {
        try {
            this.user = Profile.getUserId();
        } catch (Exception e) {
            // user остаётся null
        }
    }

    public Merchant(String id) throws Exception {
        super(id);
    }

    /**
     * Возвращает название торговой точки по ид записи в БД
     *
     * @param merchant_id ид записи
     * @return название (или null если такого ид не найдено)
     */
    public static String getTitle(String merchant_id) {
        String title = null;
        Cursor cursor = null;
        try {
            // A null id skips the query and leaves cursor null, so the method returns null; any
            // query error also yields null.
            if (merchant_id != null)
                cursor = WorkWithDataBase.getDb().rawQuery("SELECT title FROM merchant WHERE id = ?", new String[]{merchant_id});
            if (cursor != null && cursor.moveToFirst())
                title = cursor.getString(0);
        } catch (Exception e) {
            // При ошибке запроса возвращается null
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return title;
    }

    /**
     *
     * @return Название таблицы в БД
     */
    public static String getSQLTable() {
        return "merchant";
    }

    /**
     * Вызывается перед импортом объекта в базу
     *
     * @param db База данных
     * @param context Контекст импорта
     * @param cv Поля объекта
     * @return cv
     */
    public static ContentValues onBeforeImportObject(SQLiteDatabase db, Context context, ContentValues cv) throws Exception {
        // Imported rows get lowerTitle derived from their title, the same column that
        // toContentValues fills and merge searches on.
        cvPut(cv, "lowerTitle", ZenUtils.getSqlLowerTitle(cv.getAsString("title")));
        return cv;
    }

    /**
     * Заполняет переменные таблицы из ContentValues
     */
    @Override
    public void fromContentValues(ContentValues cv) {
        id = cvGet(String.class, cv, "id");
        title = cvGet(String.class, cv, "title");
        user = cvGet(Long.class, cv, "user");
        changed = cvGet(Long.class, cv, "changed");
    }

    /**
     * Преобразует переменные таблицы в ContentValues
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues(4);
        cvPut(cv, "id", id);
        cvPut(cv, "title", title);
        cvPut(cv, "user", user);
        cvPut(cv, "changed", changed);
        // lowerTitle has no field of its own; it is recomputed from title on every conversion, so
        // searches by lower-cased title match the stored title.
        cvPut(cv, "lowerTitle", getLowerTitle());
        return cv;
    }

    /**
     * Заполняет переменные таблицы из Cursor
     */
    @Override
    public void fromCursor(Cursor cursor) throws Exception {
        // Column positions are fixed (0 id, 1 user, 2 title, 3 changed), so the query feeding this
        // cursor must select columns in that order.
        id = readCursor(String.class, cursor, 0);
        title = readCursor(String.class, cursor, 2);
        user = readCursor(Long.class, cursor, 1);
        changed = readCursor(Long.class, cursor, 3);
    }

    /**
     * Возвращает строку для отображения в списке
     */
    @Override
    public String toString() {
        return title;
    }

    /**
     * Сохраняет таблицу в JSON
     */
    @Override
    public void writeToJSON(JsonGenerator jgen) throws Exception {
        // This mutates the object: a missing user is filled from the profile before export and
        // stays set afterwards.
        if(user == null) {
            user = Profile.getUserId();
        }
        jsonPut(jgen, "id", id);
        jsonPut(jgen, "title", title);
        jsonPut(jgen, "user", user);
        jsonPut(jgen, "changed", changed);
    }

    public String getLowerTitle() {
        return ZenUtils.getSqlLowerTitle(title);
    }

    @Override
    protected void onBeforeDelete() throws Exception {
        // The flag is cleared first so the merge runs once. merge(true) moves this record's rows
        // to the matching merchant before the statements below run, so those statements then find
        // no rows with this id.
        if (mergeOnChange) {
            mergeOnChange = false;
            merge(true);
        }
        // The debt account id is bound twice, once for incomeAccount and once for outcomeAccount.
        // Rows touching the debt account are deleted; other rows are kept but lose their payee and
        // merchant.
        String[] args = new String[]{id, Profile.getDebtAccountId(), Profile.getDebtAccountId()};
        getContext().getDb().execSQL("UPDATE `transaction` SET payee = '', lowerPayee = NULL, merchant = null WHERE merchant = ? AND incomeAccount != ? AND outcomeAccount != ?", args);
        getContext().getDb().execSQL("UPDATE `reminderMarker` SET payee = '', lowerPayee = NULL, merchant = null WHERE merchant = ? AND incomeAccount != ? AND outcomeAccount != ?", args);
        getContext().getDb().execSQL("UPDATE `reminder` SET payee = '', lowerPayee = NULL, merchant = null WHERE merchant = ? AND incomeAccount != ? AND outcomeAccount != ?", args);
        getContext().getDb().execSQL("DELETE FROM `transaction` WHERE merchant = ? AND (incomeAccount = ? OR outcomeAccount = ?)", args);
        getContext().getDb().execSQL("DELETE FROM `reminderMarker` WHERE merchant = ? AND (incomeAccount = ? OR outcomeAccount = ?)", args);
        getContext().getDb().execSQL("DELETE FROM `reminder` WHERE merchant = ? AND (incomeAccount = ? OR outcomeAccount = ?)", args);
    }

    @Override
    protected void onBeforeSave(ContentValues cv) throws Exception {
        // The id, title and user are captured before merge(false) can overwrite them with an
        // existing record's values. Without oldTitle, the current title counts as the old one.
        String oldId = id;
        String oldTitle = this.oldTitle != null ? this.oldTitle : title;
        Long oldUser = user;
        if (mergeOnChange) {
            merge(false);
        }
        this.oldTitle = null;
        mergeOnChange = false;
        boolean changeId = !ZenUtils.objectEqual(id, oldId);
        // This runs only when isInserted() is false and the id or title changed. Example: id "a"
        // merged into "b" binds [title, lowerTitle, "b", changed, "a"], so rows that pointed to
        // "a" now point to "b".
        if (!isInserted() && (changeId || !ZenUtils.objectEqual(title, oldTitle))) {
            ArrayList<String> values = new ArrayList<>();
            String args = " SET payee = ?, lowerPayee = ?";
            values.add(title);
            values.add(getLowerTitle());
            if (changeId) {
                args += ", merchant = ?, changed = ?";
                values.add(id);
                values.add(String.valueOf(changed));
            }
            args += " WHERE merchant = ?";
            values.add(oldId);
            String[] valuesArray = values.toArray(new String[values.size()]);
            getContext().getDb().execSQL("UPDATE `transaction`" + args, valuesArray);
            getContext().getDb().execSQL("UPDATE `reminderMarker`" + args, valuesArray);
            getContext().getDb().execSQL("UPDATE `reminder`" + args, valuesArray);
            // The old record is removed through a separate Merchant built from the pre-merge
            // values, because this object now holds the surviving id.
            if (changeId) {
                Merchant oldObject = new Merchant();
                oldObject.id = oldId;
                oldObject.title = oldTitle;
                oldObject.user = oldUser;
                oldObject.changed = changed;
                oldObject.deleteNow();
            }
        }
        // The caller's ContentValues were built before the merge, so they are rebuilt to carry the
        // new id, title, user and changed.
        if (changeId) {
            cv.clear();
            cv.putAll(toContentValues());
        }
    }

    private void merge(boolean onDelete) throws Exception {
        // On delete, the pre-edit name is used when it was given, so the record is matched under
        // the name it was stored with.
        String title = onDelete && oldTitle != null ? oldTitle : this.title;
        // Matches exclude this record itself and any rows whose user is null.
        ArrayList<Merchant> current = ObjectTable.search(Merchant.class, "lowerTitle = ? AND id != ? AND user IS NOT NULL", new String[]{ZenUtils.getSqlLowerTitle(title), id});
        if (current != null && current.size() > 0) {
            if (onDelete) {
                Merchant merge = current.get(0);
                // Bind order is the four SET values, then this id, then the ids of every further
                // match. With three matches this gives 4+1+2 = 7 values and 3 placeholders,
                // computed as valuesArray.length - 4.
                ArrayList<String> values = new ArrayList<>();
                values.add(merge.title);
                values.add(merge.id);
                values.add(merge.getLowerTitle());
                values.add(String.valueOf(ZenDate.getUnixTimestamp()));
                values.add(id);
                for (int i = 1; i < current.size(); i++) {
                    values.add(current.get(i).id);
                }
                String[] valuesArray = values.toArray(new String[values.size()]);
                String args = " SET payee = ?, merchant = ?, lowerPayee = ?, changed = ? WHERE merchant IN (" + WorkWithDataBase.makeSqlPlaceholders(valuesArray.length - 4) + ")";
                getContext().getDb().execSQL("UPDATE `transaction`" + args, valuesArray);
                getContext().getDb().execSQL("UPDATE `reminderMarker`" + args, valuesArray);
                getContext().getDb().execSQL("UPDATE `reminder`" + args, valuesArray);
                // The extra matches are deleted only after their rows have moved, so only the
                // first match keeps the references.
                for (int i = 1; i < current.size(); i++) {
                    current.get(i).deleteNow();
                }
            } else {
                // On save, this object takes the first match's identity, so onBeforeSave sees a
                // changed id and retires the old record. changed takes the later of the two
                // stamps.
                Merchant save = current.get(0);
                id = save.id;
                this.title = save.title;
                user = save.user;
                changed = Math.max(changed, save.changed);
            }
        }
    }
}
