/*
 * A calendar year as a period, kept as its year number with month and day fixed at 1 so it fills
 * the same fields as other periods. Offsets are plain differences of year numbers, with no
 * calendar arithmetic.
 */
package ru.dalretra.android.suggest;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Calendar year; month and day are always 1.
 */
public class Year extends Period<Year> {

    public Year(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        year = calendar.get(Calendar.YEAR);
        month = 1;
        day = 1;
    }

    /**
     * Used by periodWithOffset, which has a year number and no Date.
     */
    private Year(int year) {
        this.year = year;
        month = 1;
        day = 1;
    }

    @Override
    public Year periodWithOffset(int offset) {
        return new Year(year + offset);
    }

    @Override
    public int offsetFromPeriod(Year period) {
        // With this year at 5 and the other at 3 the result is 2; compareTo returns the same
        // signed count.
        return year - period.year;
    }

    @Override
    public Date toDate() {
        return new GregorianCalendar(year, 0, 1).getTime();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d-01-01", year);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Year && ((Year) o).year == year;
    }

    @Override
    public int hashCode() {
        return year;
    }

    @Override
    public int compareTo(Year period) {
        return offsetFromPeriod(period);
    }
}
