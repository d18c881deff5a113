/*
 * Converts between dates, strings and day-based ranges. Formatting works on tokens wrapped in
 * underscores. Each token is mapped through keys to an android DateFormat pattern, or used with
 * its underscores stripped. The formatted value then goes through convert, which can swap it for
 * an entry of a string-array resource named after the token. The Calendar overload has fixed paths
 * for FORMAT_SQL and FORMAT_DEFAULT, while the Date overload always takes the token path. The
 * other helpers truncate dates to local midnight with GregorianCalendar and step by days, weeks,
 * months or years to build ranges and day differences.
 */
package ru.dalretra.android.support;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;

public class ZenDate {

    public static final String FORMAT_SQL = "_yyyy_-_MM_-_dd_";
    public static final String FORMAT_DEFAULT = "_dd_._MM_._yyyy_";
    public static final String FORMAT_RUS_MYb = "_Mb_ _yyyy_";
    public static final String FORMAT_RUS_DM = "_d_ _Mi_";
    public static final String FORMAT_RUS_DMshort = "_d_ _Mj_";
    public static final String FORMAT_RUS_DMY = "_d_ _Mi_ _yyyy_";

    public static final String INTERVAL_DAY = "day";
    public static final String INTERVAL_WEEK = "week";
    public static final String INTERVAL_MONTH = "month";
    public static final String INTERVAL_QUARTER = "quarter";
    public static final String INTERVAL_YEAR = "year";

    /**
     * "_Mb_", "_Mi_" and "_Mj_" all format as the month number "M", so only the token name decides
     * which resource array convert reads.
     */
    protected static HashMap<String, String> keys = new HashMap<String, String>() {{
        put("_Mb_", "M");
        put("_Mi_", "M");
        put("_Mj_", "M");
        put("_d_", "d");
    }};


    /**
     * A null date yields the current time in ms. The format string goes to SimpleDateFormat as it
     * is, underscores included, and input that does not match throws ParseException.
     */
    public static Long parse(String date, String format) throws ParseException {
        if (date == null) {
            return new java.util.Date().getTime();
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(date).getTime();
        }

    }

    public static Long parse(String date) throws Exception {
        try {
            return parse(date, FORMAT_SQL);
        } catch (Exception e) {
            // Fallback reads the string as a millisecond count; if that fails too,
            // NumberFormatException propagates. A null date never reaches this line.
            return Long.valueOf(date);
        }
    }

    public static String format(String format, Long date) {
        return ZenDate.format(format, new java.util.Date(date));
    }

    public static String format(String format, Calendar calendar) {
        if (FORMAT_SQL.equals(format)) {
            // Calendar.MONTH is zero-based, so a value below 9 becomes a one-digit month after
            // adding 1. For example, MONTH 2 and DATE 5 in year Y give "Y-03-05".
            return calendar.get(Calendar.YEAR) + "-"
                    + (calendar.get(Calendar.MONTH) < 9 ? "0" : "") + (calendar.get(Calendar.MONTH) + 1) + "-"
                    + (calendar.get(Calendar.DATE) < 10 ? "0" : "") + calendar.get(Calendar.DATE);
        } else if (FORMAT_DEFAULT.equals(format)) {
            return (calendar.get(Calendar.DATE) < 10 ? "0" : "") + calendar.get(Calendar.DATE) + "."
                    + (calendar.get(Calendar.MONTH) < 9 ? "0" : "") + (calendar.get(Calendar.MONTH) + 1) + "."
                    + calendar.get(Calendar.YEAR);
        } else {
            Pattern pattern = Pattern.compile("(_[a-zA-Z]+_)");
            Matcher matcher = pattern.matcher(format);
            StringBuffer buffer = new StringBuffer();
            // appendReplacement copies the literal text before each token, but no appendTail
            // follows, so text after the last token is dropped. Every format constant here ends
            // with a token.
            while (matcher.find()) {
                String dkey = keys.get(matcher.group(1));
                if (dkey == null) dkey = matcher.group(1);
                String dval = (String) DateFormat.format((dkey).replaceAll("_", ""), calendar);
                matcher.appendReplacement(buffer, convert(matcher.group(1), dval));
            }
            return String.valueOf(buffer);
        }
    }

    public static String format(String format, Date date) {

        Pattern pattern = Pattern.compile("(_[a-zA-Z]+_)");
        Matcher matcher = pattern.matcher(format);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String dkey = keys.get(matcher.group(1));
            if (dkey == null) dkey = matcher.group(1);
            // "_yyyy_" is not in keys and becomes pattern "yyyy". "_Mi_" maps to "M" and gives a
            // month number such as "3", which convert may replace.
            String dval = (String) DateFormat.format((dkey).replaceAll("_", ""), date);
            matcher.appendReplacement(buffer, convert(matcher.group(1), dval));
        }
        return String.valueOf(buffer);
    }

    public static String format(Calendar calendar) {
        return format(calendar.getTime());
    }

    public static String format(Date date, String format) {
        String result;

        // Both sides are truncated to local midnight, so the time of day does not affect the
        // comparison. Other days, past or future, use the given format.
        Date dateWithoutTime = getDayWithOffset(date, 0);
        Date todayWithoutTime = getDayWithOffset(new Date(), 0);
        int ret = dateWithoutTime.compareTo(todayWithoutTime);
        if (0 == ret) {
            result = ZenUtils.getString(R.string.today);
        } else if (ret < 0) {
            Date yesterdayDate = ZenDate.getDayWithOffset(todayWithoutTime, -1);
            if (0 == dateWithoutTime.compareTo(yesterdayDate)) {
                result = ZenUtils.getString(R.string.yesterday);
            } else {
                result = ZenDate.format(format, dateWithoutTime);
            }
        } else {
            result = ZenDate.format(format, dateWithoutTime);
        }
        return result;
    }

    public static String format(Date date) {
        return format(date, FORMAT_RUS_DMY);
    }

    public static long getUnixTimestamp() {
        // Integer division drops the milliseconds.
        return getMillis() / 1000;
    }

    public static long getMillis() {
        return new Date().getTime();
    }

    public static int getDayOfWeek(Date date) {
        Calendar now = GregorianCalendar.getInstance();
        now.setTime(date);
        // 1 .. 7, sunday FIRST
        // 1 .. 6, 0, monday FIRST
        int retval = now.get(Calendar.DAY_OF_WEEK) - 2;
        // Sunday is 1, so 1 - 2 = -1 and 7 + (-1) = 6. Monday is 2 and gives 0.
        if (retval < 0) retval = 7 + retval;
        return retval;
    }

    public static String getDayOfWeekStr(Date date) {
        int dayOfWeek = getDayOfWeek(date);
        // Turns the Monday-first index back into a Sunday-first one: Sunday 6 becomes 0 and Monday
        // 0 becomes 1, matching an array that starts with Sunday.
        dayOfWeek = (dayOfWeek + 1) % 7;
        Context context = ZenUtils.getCurrentContext();
        return context.getResources().getStringArray(R.array._Week_)[dayOfWeek];
    }

    public static Date getFirstDayOfWeek(Date day) {
        return getFirstDayOfWeekWithOffset(day, 0);
    }

    public static Date getFirstDayOfWeekWithOffset(Date day, int offset) {
        Calendar now = GregorianCalendar.getInstance();
        now.setTime(day);

        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // 1 .. 7, sunday FIRST
        // 1 .. 6, 0, monday FIRST
        int daysToMonday = now.get(Calendar.DAY_OF_WEEK) - 2;
        // Sunday gives -1, turned into 1 - 7 = -6, six days back to Monday. Wednesday gives 4 - 2
        // = 2, turned into -2. Monday gives 0 and does not move.
        if (daysToMonday < 0) daysToMonday = -daysToMonday - 7;
        else daysToMonday = -daysToMonday;
        if (daysToMonday != 0) now.add(Calendar.DATE, daysToMonday);
        // offset counts whole weeks; negative values give earlier weeks.
        now.add(Calendar.WEEK_OF_YEAR, offset);
        return now.getTime();
    }

    public static Date getMonthWithOffset(Date date, int offset) {
        Calendar now = GregorianCalendar.getInstance();
        now.setTime(date);
        // Day 1 is set before the months are added, so the result is always the first of the
        // target month.
        now.set(Calendar.DAY_OF_MONTH, 1);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (offset != 0) now.add(Calendar.MONTH, offset);
        return now.getTime();

    }

    @Nullable
    public static Date getDayWithOffset(int offset) {
        return getDayWithOffset(new Date(), offset);
    }

    @Nullable
    public static Date getDayWithOffset(Date date, int offset) {
        return getDayWithOffset(date, offset, false);
    }

    @Nullable
    public static Date getDayWithOffset(Date date, int offset, boolean dateInGmt) {
        // Null in gives null out, hence @Nullable on all three overloads.
        if (date == null)
            return null;
        Calendar now = GregorianCalendar.getInstance();
        // With dateInGmt, the instant is moved back by the zone's raw offset, which leaves out
        // daylight saving, before truncation to local midnight.
        if (dateInGmt)
            now.setTimeInMillis(date.getTime() - now.getTimeZone().getRawOffset());
        else
            now.setTimeInMillis(date.getTime());
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (offset != 0) now.add(Calendar.DATE, offset);
        return now.getTime();
    }


    public static Date addInterval(Date date, String interval, int count) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A null interval or a count of zero or less returns the date truncated to midnight. An
        // unknown interval string gives the same result through default.
        if (interval == null || count <= 0) {
            return calendar.getTime();
        }
        switch (interval) {
            case INTERVAL_DAY:
                calendar.add(Calendar.DATE, count);
                break;
            case INTERVAL_WEEK:
                calendar.add(Calendar.DATE, count * 7);
                break;
            case INTERVAL_MONTH:
                calendar.add(Calendar.MONTH, count);
                break;
            case INTERVAL_QUARTER:
                calendar.add(Calendar.MONTH, count * 3);
                break;
            case INTERVAL_YEAR:
                calendar.add(Calendar.YEAR, count);
                break;
            default:
                break;
        }
        return calendar.getTime();
    }

    /**
     * Compares by local calendar day only, so two times on the same day give 0.
     */
    public static int compareDate(@NonNull Date date1, @NonNull Date date2) {
        date1 = getDayWithOffset(date1, 0);
        date2 = getDayWithOffset(date2, 0);
        return date1.compareTo(date2);
    }

    public static Date min(Date date1, Date date2) {
        int ret = compareDate(date1, date2);
        // min and max return the original arguments with their time of day, and on a tie both
        // return date1.
        return ret <= 0 ? date1 : date2;
    }

    public static Date max(Date date1, Date date2) {
        int ret = compareDate(date1, date2);
        return ret >= 0 ? date1 : date2;
    }

    public static String getInterval(String interval) {
        if (interval == null) return null;
        // Matching ignores case. The lowercased value is returned, or null for anything that is
        // not one of the five interval constants.
        interval = interval.toLowerCase();
        if (INTERVAL_DAY.equals(interval)
                || INTERVAL_MONTH.equals(interval)
                || INTERVAL_WEEK.equals(interval)
                || INTERVAL_QUARTER.equals(interval)
                || INTERVAL_YEAR.equals(interval)) {
            return interval;
        } else {
            return null;
        }
    }

    /**
     * Returns the element at index val of the string array whose resource name is the token
     * itself. Any failure returns val unchanged, such as no such resource (id 0), a non-numeric
     * val or an index past the end; "_yyyy_" passes through this way.
     */
    private static String convert(String key, String val) {
        Context context = DalreTra.getContext();
        try {
            int id = context.getResources().getIdentifier(key, "array", context.getPackageName());
            String[] vals = context.getResources().getStringArray(id);
            return vals[Integer.valueOf(val)];
        } catch (Exception e) {
            return val;
        }
    }

    public static Date getFirstDayOfMonth(final Date date) {
        return getFirstDayOfMonthWithOffset(date, 0);
    }

    public static Date getFirstDayOfMonthWithOffset(final Date date, final int offset) {
        Calendar firstDay = new GregorianCalendar();
        firstDay.setTime(date);
        firstDay.set(Calendar.DAY_OF_MONTH, 1);
        firstDay.set(Calendar.HOUR_OF_DAY, 0);
        firstDay.set(Calendar.MINUTE, 0);
        firstDay.set(Calendar.SECOND, 0);
        firstDay.set(Calendar.MILLISECOND, 0);
        firstDay.add(Calendar.MONTH, offset);
        return firstDay.getTime();
    }

    public static Date getLastDayOfMonth(final Date date) {
        Date lastDate = null;
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Only the day changes, and the input's time of day is kept. A null date returns null.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            lastDate = calendar.getTime();
        }
        return lastDate;
    }


    public static Date getLastDayOfWeek(final Date date) {
        return getLastDayOfWeekWithOffset(date, 0);
    }

    public static Date getLastDayOfWeekWithOffset(final Date date, final int offset) {
        Date lastDate = null;
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            // getActualMaximum gives Saturday, placed within the Monday-first week.
            // One more day gives Sunday. With a Monday-first week, a Sunday input stays on that
            // Sunday.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK));
            calendar.add(Calendar.DATE, 1);
            // offset then moves the found Sunday by whole weeks, keeping the input's time of day.
            calendar.add(Calendar.WEEK_OF_YEAR, offset);
            lastDate = calendar.getTime();
        }
        return lastDate;
    }

    public static long getIntervalInDays(Date from, Date to) {
        // Both ends are truncated to midnight, and rounding absorbs days of 23 or 25 hours. A
        // 23-hour gap is 82800 / 86400 = 0.96, which rounds to 1.
        double timeFrom = ZenDate.getDayWithOffset(from, 0).getTime() / 1000;
        double timeTo = ZenDate.getDayWithOffset(to, 0).getTime() / 1000;
        return Math.round(((timeTo - timeFrom) / 86400));
    }
}
