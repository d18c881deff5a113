package ru.dalretra.android.holders.budget;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.holders.RecyclerViewHolder;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.TransactionFilter;

/**
 * Base of the 50/20/30 dashboard cards. The month's income is split into fixed (required)
 * spending, flexible (unrequired) spending and savings by the percentages of the "50/20/30"
 * challenge. fetchData gathers the month's figures; BudgetData turns them into limits and rests.
 */
public class BaseBudgetWidgetViewHolder extends RecyclerViewHolder {

    private static final String CHALLENGE_TYPE = "50/20/30";
    private static final String TOTAL_BUDGET_TAG = "00000000-0000-0000-0000-000000000000";

    public BaseBudgetWidgetViewHolder(ViewGroup parent) {
        super(parent);
    }

    public static BudgetData fetchData(Long instrument, Date date) {
        return fetchData(instrument, date, null, false);
    }

    /**
     * Figures of the month containing date, seen on the day date, in instrument. Transactions and
     * markers count when they touch one of the user's default accounts. The savings period runs
     * from its start up to today, today excluded: with fromStart it starts at startDate, or at
     * date itself when startDate is null; otherwise at the first day of the month. Null on error.
     */
    public static BudgetData fetchData(Long instrument, Date date, Date startDate, boolean fromStart) {
        Date day = ZenDate.getDayWithOffset(date, 0);
        Date today = ZenDate.getDayWithOffset(new Date(), 0);
        Date yesterday = ZenDate.getDayWithOffset(day, -1);
        Date monthStart = ZenDate.getFirstDayOfMonth(day);
        Date nextMonthStart = ZenDate.getFirstDayOfMonthWithOffset(day, 1);
        Date weekStart = getFirstDayOfWeekInMonth(day).getTime();
        Date weekEnd = getLastDayOfWeekInMonth(day).getTime();
        Date periodStart = fromStart ? (startDate != null ? ZenDate.getDayWithOffset(startDate, 0) : day) : monthStart;

        BudgetData data = new BudgetData();
        data.mDaysInMonth = (int) ZenDate.getIntervalInDays(monthStart, nextMonthStart);
        data.mDaysLeftInMonth = (int) ZenDate.getIntervalInDays(day, nextMonthStart);
        data.mDaysInWeek = (int) ZenDate.getIntervalInDays(weekStart, weekEnd) + 1;
        data.mDaysLeftInWeek = (int) ZenDate.getIntervalInDays(day, weekEnd) + 1;
        data.mDaysFromWeekStart = (int) ZenDate.getIntervalInDays(weekStart, nextMonthStart);
        data.mFromStartDateData.daysFromStartDate = Math.max(0, ZenDate.getIntervalInDays(periodStart, today));

        // One query covers the month, the day before date and the savings period.
        String from = ZenDate.format(ZenDate.FORMAT_SQL, ZenDate.min(ZenDate.min(monthStart, periodStart), yesterday));
        String till = ZenDate.format(ZenDate.FORMAT_SQL, ZenDate.max(nextMonthStart, ZenDate.getDayWithOffset(today, 1)));

        TransactionFilter filter = new TransactionFilter();
        filter.setDefaultAccounts();
        StringBuilder accounts = new StringBuilder();
        for (String ignored : filter.accounts)
            accounts.append(accounts.length() == 0 ? "?" : ",?");
        ArrayList<String> args = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            args.add(from);
            args.add(till);
            args.addAll(filter.accounts);
            args.addAll(filter.accounts);
        }
        String sql = "SELECT income, outcome, incomeAccount, outcomeAccount, date, tag, state FROM `transaction`"
                + " WHERE (state IS NULL OR state != 'deleted') AND date >= ? AND date < ?"
                + " AND (incomeAccount IN (" + accounts + ") OR outcomeAccount IN (" + accounts + "))"
                + " UNION ALL"
                + " SELECT income, outcome, incomeAccount, outcomeAccount, date, tag, state FROM `reminderMarker`"
                + " WHERE state IN ('planned', 'processed') AND date >= ? AND date < ?"
                + " AND (incomeAccount IN (" + accounts + ") OR outcomeAccount IN (" + accounts + "))";

        IncomeData incomeData = data.mIncomeData;
        OutcomeData outcomeData = data.mOutcomeData;
        Cursor cursor = null;
        try {
            cursor = WorkWithDataBase.getDb().rawQuery(sql, args.toArray(new String[args.size()]));
            BigDecimal[] sums = new BigDecimal[2];
            while (cursor.moveToNext()) {
                Transaction transaction = new Transaction();
                transaction.income = ZenUtils.notNull(ObjectTable.readCursor(BigDecimal.class, cursor, 0), BigDecimal.ZERO);
                transaction.outcome = ZenUtils.notNull(ObjectTable.readCursor(BigDecimal.class, cursor, 1), BigDecimal.ZERO);
                transaction.incomeAccount = ObjectTable.readCursor(String.class, cursor, 2);
                transaction.outcomeAccount = ObjectTable.readCursor(String.class, cursor, 3);
                transaction.date = ZenDate.getDayWithOffset(ObjectTable.readCursor(Date.class, cursor, 4), 0);
                transaction.setTags(ObjectTable.readCursor(String.class, cursor, 5));
                transaction.state = ObjectTable.readCursor(String.class, cursor, 6);

                transaction.getSum(instrument, filter, sums);
                BigDecimal income = sums[0];
                BigDecimal outcome = sums[1];
                boolean inMonth = transaction.date.compareTo(monthStart) >= 0 && transaction.date.compareTo(nextMonthStart) < 0;

                if ("planned".equals(transaction.state)) {
                    if (inMonth && income != null)
                        incomeData.incomePlanned = incomeData.incomePlanned.add(income);
                } else if ("processed".equals(transaction.state)) {
                    if (inMonth && income != null)
                        incomeData.incomeProcessed = incomeData.incomeProcessed.add(income);
                } else {
                    boolean required = transaction.isRequired();
                    if (income != null) {
                        if (inMonth)
                            incomeData.incomeCurrent = incomeData.incomeCurrent.add(income);
                        if (transaction.date.equals(day))
                            incomeData.incomeDay = incomeData.incomeDay.add(income);
                        else if (transaction.date.equals(yesterday))
                            incomeData.incomeYesterday = incomeData.incomeYesterday.add(income);
                    }
                    if (inMonth) {
                        BigDecimal savings = transaction.getSavings(instrument, filter);
                        if (savings != null)
                            data.mSavingsData.savings = data.mSavingsData.savings.add(savings);
                    }
                    if (outcome != null) {
                        if (inMonth && required) {
                            outcomeData.outcomeRequired = outcomeData.outcomeRequired.add(outcome);
                        } else if (inMonth) {
                            outcomeData.outcomeUnrequired = outcomeData.outcomeUnrequired.add(outcome);
                            if (transaction.date.compareTo(weekStart) < 0)
                                data.mUnrequiredBeforeWeek = data.mUnrequiredBeforeWeek.add(outcome);
                            else if (transaction.date.compareTo(weekEnd) <= 0)
                                data.mUnrequiredWeek = data.mUnrequiredWeek.add(outcome);
                            if (transaction.date.compareTo(day) < 0)
                                data.mUnrequiredBeforeToday = data.mUnrequiredBeforeToday.add(outcome);
                            else if (transaction.date.equals(day))
                                data.mUnrequiredToday = data.mUnrequiredToday.add(outcome);
                        }
                        if (!required && transaction.date.compareTo(periodStart) >= 0 && transaction.date.compareTo(today) < 0)
                            data.mUnrequiredFromStartDate = data.mUnrequiredFromStartDate.add(outcome);
                    }
                }
            }
            cursor.close();

            // The month's total budget holds the income set by hand (see EditRequiredChallengeFragment).
            cursor = WorkWithDataBase.getDb().rawQuery("SELECT income, incomeLock FROM `budget` WHERE id = ? LIMIT 1",
                    new String[]{TOTAL_BUDGET_TAG + "#" + ZenDate.format(ZenDate.FORMAT_SQL, monthStart)});
            if (cursor.moveToFirst()) {
                incomeData.incomeDelta = ObjectTable.readCursor(BigDecimal.class, cursor, 0);
                incomeData.incomeLock = Boolean.TRUE.equals(ObjectTable.readCursor(Boolean.class, cursor, 1));
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // A locked budget is the income itself; otherwise it is added to the planned income of the
        // month, realised or not.
        if (incomeData.incomeLock) {
            incomeData.income = ZenUtils.notNull(incomeData.incomeDelta, BigDecimal.ZERO);
        } else {
            incomeData.income = incomeData.incomePlanned.add(incomeData.incomeProcessed);
            if (incomeData.incomeDelta != null)
                incomeData.income = incomeData.income.add(incomeData.incomeDelta);
        }
        return data;
    }

    /**
     * The percentages of the current role's "50/20/30" challenge; null when it has none.
     */
    public BudgetSettings getBudgetSettings(SQLiteDatabase db) {
        BudgetSettings settings = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT settings FROM \"challenge\" WHERE user = ? AND type = ? LIMIT 1",
                    new String[]{String.valueOf(Profile.getRoleId()), CHALLENGE_TYPE});
            if (cursor.moveToFirst()) {
                JSONObject json = new JSONObject(cursor.getString(0));
                settings = new BudgetSettings();
                settings.fixed = json.getInt("fixed");
                settings.flexible = json.getInt("flexible");
                settings.savings = json.getInt("savings");
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
            settings = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return settings;
    }

    /**
     * The day the card shows: today.
     */
    public Date getDate() {
        return ZenDate.getDayWithOffset(new Date(), 0);
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDate());
        return calendar;
    }

    /**
     * The Monday of date's week, or the first day of the month when the week began in the month
     * before.
     */
    public static Calendar getFirstDayOfWeekInMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ZenDate.max(ZenDate.getFirstDayOfWeek(date), ZenDate.getFirstDayOfMonth(date)));
        return calendar;
    }

    /**
     * The Sunday of date's week, or the last day of the month when the week ends in the next one.
     */
    public static Calendar getLastDayOfWeekInMonth(Date date) {
        Date weekEnd = ZenDate.getDayWithOffset(ZenDate.getFirstDayOfWeek(date), 6);
        Date monthEnd = ZenDate.getDayWithOffset(ZenDate.getLastDayOfMonth(date), 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ZenDate.min(weekEnd, monthEnd));
        return calendar;
    }

    /**
     * Shares of the income in percent, as stored in the challenge.
     */
    public static class BudgetSettings {
        public int fixed;
        public int flexible;
        public int savings;
    }

    public static class IncomeData {
        /**
         * The month's budget income.
         */
        public BigDecimal income = BigDecimal.ZERO;
        /**
         * Income on the day and on the day before.
         */
        public BigDecimal incomeDay = BigDecimal.ZERO;
        public BigDecimal incomeYesterday = BigDecimal.ZERO;
        /**
         * Income received in the month.
         */
        public BigDecimal incomeCurrent = BigDecimal.ZERO;
        /**
         * Planned income of the month still waiting, and planned income already received.
         */
        public BigDecimal incomePlanned = BigDecimal.ZERO;
        public BigDecimal incomeProcessed = BigDecimal.ZERO;
        /**
         * Income of the month's total budget; null when there is no budget.
         */
        public BigDecimal incomeDelta;
        public boolean incomeLock;
    }

    /**
     * Spending of the month: required (fixed) and unrequired (flexible).
     */
    public static class OutcomeData {
        public BigDecimal outcomeRequired = BigDecimal.ZERO;
        public BigDecimal outcomeUnrequired = BigDecimal.ZERO;
    }

    /**
     * Net money moved into savings accounts in the month.
     */
    public static class SavingsData {
        public BigDecimal savings = BigDecimal.ZERO;
    }

    /**
     * Whole days from the start of the savings period up to today.
     */
    public static class FromStartDateData {
        public long daysFromStartDate;
    }

    /**
     * Flexible spending allowances. The day's allowance spreads what is left of the month's
     * flexible share over the days left, the day included.
     */
    public static class LimitsData {
        public BigDecimal limitToday;
        public BigDecimal limitWeek;
        public BigDecimal limitTillWeekend;
        /**
         * The month at today's daily pace, against the plain flexible share.
         */
        public BigDecimal limitMonth;
        public BigDecimal limitMonthDefault;
    }

    /**
     * What is left to spend: in the month, in the week and on the day.
     */
    public static class RestsData {
        public BigDecimal rest;
        public BigDecimal restWeek;
        public BigDecimal restDay;
    }

    public static class BudgetData {
        private final IncomeData mIncomeData = new IncomeData();
        private final OutcomeData mOutcomeData = new OutcomeData();
        private final SavingsData mSavingsData = new SavingsData();
        private final FromStartDateData mFromStartDateData = new FromStartDateData();

        // Unrequired spending of the month: before the week, in the week, before the day, on the
        // day; and in the savings period.
        private BigDecimal mUnrequiredBeforeWeek = BigDecimal.ZERO;
        private BigDecimal mUnrequiredWeek = BigDecimal.ZERO;
        private BigDecimal mUnrequiredBeforeToday = BigDecimal.ZERO;
        private BigDecimal mUnrequiredToday = BigDecimal.ZERO;
        private BigDecimal mUnrequiredFromStartDate = BigDecimal.ZERO;

        private int mDaysInMonth;
        // From the day to the month's end, the day included.
        private int mDaysLeftInMonth;
        // The week's days inside the month, and those from the day on.
        private int mDaysInWeek;
        private int mDaysLeftInWeek;
        // From the week's start to the month's end.
        private int mDaysFromWeekStart;

        public IncomeData getIncomeData() {
            return mIncomeData;
        }

        public OutcomeData getOutcomeData() {
            return mOutcomeData;
        }

        public SavingsData getSavingsData() {
            return mSavingsData;
        }

        public FromStartDateData getFromStartDateData() {
            return mFromStartDateData;
        }

        public LimitsData calculateLimits(int flexible) {
            BigDecimal monthLimit = getShare(flexible);
            BigDecimal dayLimit = divide(monthLimit.subtract(mUnrequiredBeforeToday), mDaysLeftInMonth).max(BigDecimal.ZERO);
            BigDecimal weekDayLimit = divide(monthLimit.subtract(mUnrequiredBeforeWeek), mDaysFromWeekStart).max(BigDecimal.ZERO);

            LimitsData limits = new LimitsData();
            limits.limitMonthDefault = monthLimit;
            limits.limitToday = dayLimit;
            limits.limitTillWeekend = dayLimit.multiply(BigDecimal.valueOf(mDaysLeftInWeek));
            limits.limitWeek = weekDayLimit.multiply(BigDecimal.valueOf(mDaysInWeek));
            limits.limitMonth = dayLimit.multiply(BigDecimal.valueOf(mDaysInMonth));
            return limits;
        }

        /**
         * Required spending beyond the fixed share is taken from the flexible share first.
         */
        public RestsData calculateRests(int flexible, int fixed) {
            BigDecimal overrun = mOutcomeData.outcomeRequired.subtract(getShare(fixed)).max(BigDecimal.ZERO);
            BigDecimal monthLimit = getShare(flexible).subtract(overrun);

            RestsData rests = new RestsData();
            rests.rest = monthLimit.subtract(mOutcomeData.outcomeUnrequired);
            rests.restDay = divide(monthLimit.subtract(mUnrequiredBeforeToday), mDaysLeftInMonth).subtract(mUnrequiredToday);
            rests.restWeek = divide(monthLimit.subtract(mUnrequiredBeforeWeek), mDaysFromWeekStart)
                    .multiply(BigDecimal.valueOf(mDaysInWeek)).subtract(mUnrequiredWeek);
            return rests;
        }

        /**
         * The flexible share of a single day of the month.
         */
        public BigDecimal calculateDayLimit(int flexible) {
            return divide(getShare(flexible), mDaysInMonth);
        }

        /**
         * The daily allowance of each day of the savings period less the unrequired spending of
         * those days. An overspent current day (negative restDay) is taken off as well.
         */
        public BigDecimal calculateSavingsFromStartDate(BigDecimal dayLimit, BigDecimal restDay) {
            BigDecimal savings = dayLimit.multiply(BigDecimal.valueOf(mFromStartDateData.daysFromStartDate)).subtract(mUnrequiredFromStartDate);
            if (restDay.signum() < 0)
                savings = savings.add(restDay);
            return savings;
        }

        public BigDecimal getSavingsFromStartDay(BudgetSettings settings) {
            return calculateSavingsFromStartDate(calculateDayLimit(settings.flexible), calculateRests(settings.flexible, settings.fixed).restDay);
        }

        private BigDecimal getShare(int percent) {
            return mIncomeData.income.multiply(BigDecimal.valueOf(percent, 2));
        }

        private static BigDecimal divide(BigDecimal value, int days) {
            return value.divide(BigDecimal.valueOf(days), 2, RoundingMode.HALF_UP);
        }
    }
}
