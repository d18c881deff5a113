/*
 * Stores a reminder, a money object with a repeat schedule, and keeps its rows in the
 * reminderMarker table in step with it. Rows are read by column position in fromCursor and written
 * through the ContentValues and JSON methods, where the start date lives in the inherited date
 * field. On save, onBeforeSave compares the schedule with the stored copy. When the schedule
 * changed, it rebuilds one marker per scheduled day, reusing existing markers and deleting the
 * rest. Otherwise it copies the money fields onto every marker not marked deleted. Deleting a
 * reminder deletes all its markers.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

public class Reminder extends MoneyObject {
    /**
     * fromCursor reads by position in this order, so its indexes must move with any change here;
     * positions 5 and 6 are not read by it.
     */
    protected static String[] columns = {"id", "user", "income", "outcome", "changed", "incomeInstrument", "outcomeInstrument",
        "step", "points", "tag", "startDate", "endDate", "notify", "interval", "incomeAccount", "outcomeAccount", "comment", "payee", "merchant"};
    /**
     * Number of interval units between the starts of two periods; onBeforeSave treats null as 0.
     */
    public Long step;
    /**
     * Offsets, in interval units, from each period's start at which a marker falls; with an
     * interval set only offsets below step are used, and an empty set acts as offset 0.
     */
    public Set<Long> points;
    public Date endDate;
    public Boolean notify;
    /**
     * Unit passed to ZenDate.addInterval; null makes onBeforeSave do a single pass over the points
     * instead of repeating per period.
     */
    public String interval;
    /**
     * Marker made first during the latest schedule rebuild in onBeforeSave; reset at the start of
     * each rebuild and left as is when the schedule is unchanged.
     */
    private ReminderMarker mFirstMarker;

    public Reminder() {
        super();
        // A failure to read the profile is ignored and leaves user unset.
        try {
            user = Profile.getUserId();
        } catch (Exception ignored) {
        }
    }

    public Reminder(String id) throws Exception {
        super(id);
    }

    public static String getSQLTable() {
        return "reminder";
    }

    /**
     * Deletes the markers of one reminder except those whose id is in exceptIds; a null or empty
     * exceptIds removes every marker of that reminder.
     */
    public static void deleteMarkers(SQLiteDatabase db, String reminder, Collection<String> exceptIds) throws Exception {
        String query = "DELETE FROM `" + ReminderMarker.getSQLTable() + "` WHERE reminder = ?";
        if (exceptIds != null && exceptIds.size() > 0) {
            // ids are embedded as quoted literals, so quotes inside them are escaped
            ArrayList<String> escapedIds = new ArrayList<>();
            for (String exceptId : exceptIds) {
                escapedIds.add(exceptId == null ? null : exceptId.replace("'", "''"));
            }
            query += " AND id NOT IN ('" + ZenUtils.join("', '", escapedIds) + "')";
        }
        db.execSQL(query, new String[]{reminder});
    }

    public static ContentValues onBeforeImportObject(SQLiteDatabase db, ObjectTable.Context context, ContentValues row) throws Exception {
        // Starts an empty id set for this reminder; ReminderMarker.onBeforeImportObject adds each
        // imported marker of it, and ReminderMarker.onImportTable then deletes the local markers
        // not in the set.
        context.getReminderInfo().put(row.getAsString("id"), new HashSet<>());
        addCachedFields(row);
        return row;
    }

    @Override
    public void fromCursor(Cursor cursor) throws Exception {
        id = readCursor(String.class, cursor, 0);
        user = readCursor(Long.class, cursor, 1);
        income = readCursor(BigDecimal.class, cursor, 2);
        outcome = readCursor(BigDecimal.class, cursor, 3);
        changed = readCursor(Long.class, cursor, 4);
        step = readCursor(Long.class, cursor, 7);
        // Points are kept as comma-separated numbers; blank pieces are skipped and unparsable ones
        // dropped, so "1,3,,x" gives {1, 3}.
        String strpoints = readCursor(String.class, cursor, 8);
        String[] pointString = null;
        if (strpoints != null) {
            pointString = strpoints.split(",");
        }
        // An existing set is reused and cleared rather than replaced.
        if (points == null) {
            points = new HashSet<>();
        }
        points.clear();
        if (pointString != null) {
            for (String str : pointString) {
                if (str.trim().length() != 0) {
                    try {
                        points.add(Long.valueOf(str));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        setTags(readCursor(String.class, cursor, 9));
        String str;
        // startDate fills the inherited date field; a null column leaves date or endDate at its
        // previous value.
        if ((str = readCursor(String.class, cursor, 10)) != null)
            date = new Date(ZenDate.parse(str, "yyyy-MM-dd"));
        if ((str = readCursor(String.class, cursor, 11)) != null)
            endDate = new Date(ZenDate.parse(str, "yyyy-MM-dd"));
        notify = readCursor(Boolean.class, cursor, 12);
        interval = readCursor(String.class, cursor, 13);
        incomeAccount = readCursor(String.class, cursor, 14);
        outcomeAccount = readCursor(String.class, cursor, 15);
        comment = readCursor(String.class, cursor, 16);
        payee = readCursor(String.class, cursor, 17);
        merchant = readCursor(String.class, cursor, 18);
        // Blank payee and comment are stored as null, so later checks only need a null test.
        if (payee != null && payee.trim().length() == 0) {
            payee = null;
        }
        if (comment != null && comment.trim().length() == 0) {
            comment = null;
        }
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        super.fromContentValues(cv);
        step = cvGet(Long.class, cv, "step");
        // The start date travels under the key startDate but is held in date.
        date = cvGet(Date.class, cv, "startDate");
        endDate = cvGet(Date.class, cv, "endDate");
        notify = cvGet(Boolean.class, cv, "notify");
        interval = cvGet(String.class, cv, "interval");
        String strpoints = cv.getAsString("points");
        String[] pointString = null;
        if (strpoints != null) {
            pointString = strpoints.split(",");
        }
        if (points == null) {
            // Unlike fromCursor, a new set here keeps insertion order and synchronizes access.
            points = Collections.synchronizedSet(new LinkedHashSet<>());
        }
        points.clear();
        if (pointString != null) {
            for (String str : pointString) {
                if (str.trim().length() != 0) {
                    try {
                        points.add(Long.valueOf(str));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public ReminderMarker getFirstMarker() {
        return mFirstMarker;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cvPut(cv, "step", step);
        cvPut(cv, "points", points);
        cvPut(cv, "startDate", date);
        cvPut(cv, "endDate", endDate);
        cvPut(cv, "notify", notify);
        cvPut(cv, "interval", interval);
        return cv;
    }

    /**
     * Uses the shared database and reports failures instead of throwing, so callers carry on after
     * an error.
     */
    public void deleteMarkers() {
        if (id != null) {
            try {
                deleteMarkers(WorkWithDataBase.getDb(), id, null);
            } catch (Exception e) {
                DalreTra.reportException(e);
            }
        }
    }

    @Override
    public void writeToJSON(JsonGenerator jsonGenerator) throws Exception {
        super.writeToJSON(jsonGenerator);
        jsonPut(jsonGenerator, "startDate", date);
        jsonPut(jsonGenerator, "endDate", endDate);
        jsonPut(jsonGenerator, "step", step);
        jsonPut(jsonGenerator, "interval", interval);
        jsonPut(jsonGenerator, "notify", notify);
        // Points are written in ascending order, and as [0] when the set is empty.
        jsonPut(jsonGenerator, "points", getSortedPoints());
    }

    @Override
    protected void onBeforeSave(ContentValues contentValues) throws Exception {
        int diffPos;
        Reminder old = null;
        // A failed load counts as no stored reminder, which forces a full rebuild with nothing to
        // reuse or delete.
        try {
            old = new Reminder(id);
        } catch (Exception ignored) {
        }
        // Markers are rebuilt only when a schedule field differs from the stored copy or nothing
        // is stored.
        if (old == null || !ZenUtils.objectEqual(old.date, date) || !ZenUtils.objectEqual(old.endDate, endDate) || !ZenUtils.objectEqual(old.step, step) ||
                !ZenUtils.objectEqual(old.points, points) || !ZenUtils.objectEqual(old.interval, interval)) {
            mFirstMarker = null;
            int step = this.step == null ? 0 : this.step.intValue();
            // Ids of markers to keep; every other marker of this reminder is deleted at the end.
            ArrayList<String> markers = new ArrayList<>();
            Date startDate = ZenDate.getDayWithOffset(date, 0), endDate, date = null, today;
            // For a stored recurring reminder, generation starts no earlier than today, and
            // markers dated before today are kept and get the new changed stamp.
            if (old != null && old.interval != null) {
                today = ZenDate.getDayWithOffset(new Date(), 0);
                if (startDate.compareTo(today) < 0) {
                    startDate = today;
                }
                String predicate = "reminder = ? AND date < ?";
                String query = "SELECT id FROM `" + ReminderMarker.getSQLTable() + "` WHERE " + predicate;
                String[] args = new String[]{id, ZenDate.format("_yyyy_-_MM_-_dd_", today)};
                Cursor c = null;
                try {
                    c = getContext().getDb().rawQuery(query, args);
                    if (c.moveToFirst()) {
                        do {
                            markers.add(c.getString(0));
                        } while (c.moveToNext());
                        contentValues = new ContentValues();
                        cvPut(contentValues, "changed", changed);
                        getContext().getDb().update(ReminderMarker.getSQLTable(), contentValues, predicate, args);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            // Without an end date the schedule runs 366 days past the start, which may already
            // have been moved up to today.
            if (this.endDate == null) {
                endDate = ZenDate.getDayWithOffset(startDate, 366);
            } else {
                endDate = ZenDate.getDayWithOffset(this.endDate, 0);
            }
            ArrayList<Long> points = getSortedPoints();
            // Each pass places a marker at start plus each point, then moves start on by step
            // units. Example with step 7 and points {0, 2}: markers at 0, 2, 7, 9, 14, 16 units
            // from the start until past endDate; a point of 8 would be skipped as not below step.
            do {
                for (long point : points) {
                    diffPos = (int) point;
                    if (diffPos < step || interval == null) {
                        date = ZenDate.addInterval(startDate, interval, diffPos);
                        if (date.compareTo(endDate) > 0) {
                            // Dates past the end are skipped, but the outer loop stops only when
                            // the last computed date passes endDate.
                            continue;
                        }
                        ReminderMarker reminderMarker = null;
                        // Only a stored reminder can already have markers; a found one is taken
                        // from the context when loaded there, else loaded by id, and its id is
                        // kept.
                        if (old != null) {
                            String id = ReminderMarker.findByReminderAndDate(getContext().getDb(), this.id, ZenDate.format("_yyyy_-_MM_-_dd_", date));
                            if (id != null) {
                                if ((reminderMarker = getContext().getObject(ReminderMarker.class, id)) == null) {
                                    reminderMarker = new ReminderMarker(id);
                                }
                            }
                        }
                        if (reminderMarker == null) {
                            reminderMarker = new ReminderMarker();
                            reminderMarker.date = date;
                            reminderMarker.state = "planned";
                            reminderMarker.reminder = id;
                        } else {
                            markers.add(reminderMarker.id);
                        }
                        // Both new and reused markers take the reminder's current money fields,
                        // notify flag and changed stamp.
                        reminderMarker.merge(this);
                        reminderMarker.changed = changed;
                        reminderMarker.setContext(getContext());
                        if (mFirstMarker == null) {
                            mFirstMarker = reminderMarker;
                        }
                    }
                }
                startDate = ZenDate.addInterval(startDate, interval, step);
            } while (date != null && date.compareTo(endDate) <= 0 && interval != null);
            if (old != null) {
                // The kept ids are past markers and reused ones; other markers of this reminder
                // are deleted.
                deleteMarkers(getContext().getDb(), id, markers);
            }
        } else {
            // Schedule unchanged: only the base money fields, without id and user, are copied onto
            // each marker whose state is not deleted.
            contentValues = super.toContentValues();
            contentValues.remove("id");
            contentValues.remove("user");
            getContext().getDb().update(ReminderMarker.getSQLTable(), contentValues,
                    "reminder = ? AND state != 'deleted'", new String[]{id});
        }
    }

    @Override
    protected void onBeforeDelete() throws Exception {
        if (id != null) {
            deleteMarkers();
        }
    }

    /**
     * Sorts the points ascending, or gives [0] when there are none, so a reminder without points
     * still gets one marker per period at its start.
     */
    protected ArrayList<Long> getSortedPoints() {
        ArrayList<Long> sort = new ArrayList<>();
        if (points != null && points.size() > 0) {
            sort.addAll(points);
        } else {
            sort.add(0L);
        }
        Collections.sort(sort);
        return sort;
    }
}
