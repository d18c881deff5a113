/*
 * Identifies a week by the first day that ZenDate.getFirstDayOfWeek gives for a date, stored as
 * year, 1-based month and day. Moving between weeks and measuring the gap go through toDate in
 * steps of seven days. Equality, hashing and the text form all read the same three fields.
 */
package ru.dalretra.android.suggest;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.dalretra.android.support.ZenDate;

/**
 * Week from Monday to Sunday; year, month and day are those of its Monday.
 */
public class Week extends Period<Week> {

    public Week(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(ZenDate.getFirstDayOfWeek(date));
        year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0; the field keeps them from 1, and toDate takes the 1 back
        // off.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public Week periodWithOffset(int offset) {
        return new Week(ZenDate.getDayWithOffset(toDate(), offset * 7));
    }

    @Override
    public int offsetFromPeriod(Week period) {
        // Rounds the day gap over 7 to a whole count: 14 days gives 2, and 13 days also gives 2.
        return (int) Math.round(ZenDate.getIntervalInDays(period.toDate(), toDate()) / 7.0);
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
        return o instanceof Week && ((Week) o).year == year && ((Week) o).month == month && ((Week) o).day == day;
    }

    @Override
    public int hashCode() {
        return (year * 12 + month) * 31 + day;
    }

    @Override
    public int compareTo(Week period) {
        // Returns the signed week count between the two, not only -1, 0 or 1.
        return offsetFromPeriod(period);
    }
}
