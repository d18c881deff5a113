/*
 * Models a calendar month as a Period identified by its year and 1-based month, with day fixed at
 * 1. Offsets count whole months: periodWithOffset steps a calendar forward or back, and
 * offsetFromPeriod subtracts month indexes, which compareTo reuses as its ordering.
 */
package ru.dalretra.android.suggest;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Calendar month; day is always 1.
 */
public class Month extends Period<Month> {

    public Month(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = 1;
    }

    @Override
    public Month periodWithOffset(int offset) {
        // Starting from the first day means adding months never clamps a day.
        Calendar calendar = new GregorianCalendar(year, month - 1, 1);
        calendar.add(Calendar.MONTH, offset);
        return new Month(calendar.getTime());
    }

    @Override
    public int offsetFromPeriod(Month period) {
        // Month 3 of year Y+1 against month 11 of year Y gives 12 + 3 - 11 = 4.
        return (year - period.year) * 12 + month - period.month;
    }

    @Override
    public Date toDate() {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Month && ((Month) o).year == year && ((Month) o).month == month;
    }

    @Override
    public int hashCode() {
        // Unique for each year and month pair, matching equals, which ignores day.
        return year * 12 + month;
    }

    @Override
    public int compareTo(Month period) {
        return offsetFromPeriod(period);
    }
}
