package ru.dalretra.android.suggest;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.dalretra.android.support.ZenDate;

/**
 * Range of whole days from fromDate to tillDate, both included. Offsets move the range by its own
 * length, so offset 1 of 1..7 March is 8..14 March.
 */
public class CustomPeriod extends Period<CustomPeriod> {
    private final Date mFromDate;
    private final Date mTillDate;

    public CustomPeriod(Date fromDate, Date tillDate) {
        mFromDate = ZenDate.getDayWithOffset(fromDate, 0);
        mTillDate = ZenDate.getDayWithOffset(tillDate, 0);
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(mFromDate);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public Date getFromDate() {
        return mFromDate;
    }

    public Date getTillDate() {
        return mTillDate;
    }

    private long getLength() {
        return ZenDate.getIntervalInDays(mFromDate, mTillDate) + 1;
    }

    @Override
    public CustomPeriod periodWithOffset(int offset) {
        int days = (int) (offset * getLength());
        return new CustomPeriod(ZenDate.getDayWithOffset(mFromDate, days), ZenDate.getDayWithOffset(mTillDate, days));
    }

    /**
     * Number of this period's lengths from the period that contains period's start up to this
     * period; the start of a later period counts as a negative offset.
     */
    @Override
    public int offsetFromPeriod(CustomPeriod period) {
        return (int) -Math.floorDiv(ZenDate.getIntervalInDays(mFromDate, period.mFromDate), getLength());
    }

    @Override
    public Date toDate() {
        return mFromDate;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomPeriod && ((CustomPeriod) o).mFromDate.equals(mFromDate) && ((CustomPeriod) o).mTillDate.equals(mTillDate);
    }

    @Override
    public int hashCode() {
        return mFromDate.hashCode() * 31 + mTillDate.hashCode();
    }

    @Override
    public int compareTo(CustomPeriod period) {
        int result = mFromDate.compareTo(period.mFromDate);
        return result != 0 ? result : mTillDate.compareTo(period.mTillDate);
    }
}
