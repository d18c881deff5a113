/*
 * Suggests a payee, merchant, account and tags for a transaction being entered, from transactions
 * already stored in the local SQLite database. The first call to suggest runs fetchData, which
 * reads the matching history into Data rows and keeps them in fields; later calls on the same
 * instance reuse those rows and only re-rank them. For income and expense it looks at up to 90
 * days before the date, and it rates each row by distance from the current location, by match with
 * the entered sum and by date and time of day. For debt and lend it totals each payee's net
 * balance with the debt account. Cancellation is polled during every loop; any exception,
 * including cancellation, makes suggest return null.
 */
package ru.dalretra.android.suggest;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Cancellable;
import ru.dalretra.android.support.LocationUtils;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.MoneyObject.Direction;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Tag;

import static android.location.Location.distanceBetween;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static ru.dalretra.android.tableobjects.MoneyObject.Direction.debt;
import static ru.dalretra.android.tableobjects.MoneyObject.Direction.income;
import static ru.dalretra.android.tableobjects.MoneyObject.Direction.lend;

/**
 * Интеллектуальный расчет возможных значений полей в момент ввода транзакции
 */
public class SuggestBuilder {

    /**
     * Read once when the builder is created; both debt queries bind it as the debt side of each
     * transfer.
     */
    private final String mDebtAccount = Profile.getDebtAccountId();
    private final boolean mManualInput;
    private final Date mDate;
    private final Direction mType;
    private final Location mLocation;
    /**
     * Scratch calendar shared by fetchData for date arithmetic; its time is overwritten many times
     * while rows are read.
     */
    private final Calendar mCalendar;

    /**
     * Every usable history row, in query order (newest first), filled on the first successful
     * fetch. For debt and lend it holds only payees whose net balance is not about zero.
     */
    private ArrayList<Data> mDataList;
    /**
     * Rows not imported from a bank; suggestMain uses only these for manual income or expense
     * input.
     */
    private ArrayList<Data> mManualDataList;
    /**
     * Rows used to rank merchants. For income and expense it is the same list object as mDataList;
     * for debt and lend it also holds payees whose balance is settled.
     */
    private ArrayList<Data> mMerchantDataList;

    private Data mParams;
    /**
     * Built anew on each suggest call and returned to the caller.
     */
    private Data mResult;

    /**
     * Tags that a row must all carry to be used in suggestMain: either the tags passed in params
     * or the single top-ranked tag.
     */
    private Set<String> mTags;
    private Set<String> mPayees;

    /**
     * Polled by checkTask in every loop; set again on each suggest call.
     */
    private Cancellable mTask;

    // рассчитанные данные
    private double mSum;
    /**
     * Currency into which all sums are converted, fixed by the first call that fetches data; mSum
     * holds the entered sum in this currency.
     */
    private Long mInstrument;

    // радиус, в котором организация не считается удаленной
    private static float MAX_DISTANCE = Float.MAX_VALUE;
    /**
     * Locations farther than this are treated like unknown ones and set to MAX_DISTANCE, so only
     * places within 1000 m make a row rank as near.
     */
    private static float FAR_DISTANCE = 1000.f; // метров

    // отклонение от введенной суммы, в пределах которого сумма считается совпадающей
    private static float DELTA_PERCENT = 0.1f;

    // получение группы по увеличению значимости данных
    private static Comparator<SuggestData> COMPARATOR = new Comparator<SuggestData>() {

        // Sorting ascending puts the best entry first: smaller distance first, then entries whose
        // sum matched, then higher rating, then smaller date, which counts days back so newer
        // wins.
        @Override
        public int compare(SuggestData lhs, SuggestData rhs) {
            if (lhs.distance > rhs.distance) {
                return 1;
            }
            if (lhs.distance < rhs.distance) {
                return -1;
            }
            // если одна сумма найдена, а другая - нет
            if (lhs.count == 0 && rhs.count > 0) {
                return 1;
            }
            if (lhs.count > 0 && rhs.count == 0) {
                return -1;
            }
            // Rating is compared the other way round, so a higher rating sorts earlier.
            if (rhs.rating > lhs.rating) {
                return 1;
            }
            if (rhs.rating < lhs.rating) {
                return -1;
            }
            if (lhs.date > rhs.date) {
                return 1;
            }
            if (lhs.date < rhs.date) {
                return -1;
            }
            return 0;
        }

    };

    /**
     * Relative difference measured against a, which must be non-zero and have the same sign as b.
     * For a=100, b=95 the ratio is 0.05, which counts as close; b=89 gives 0.11, which does not.
     * When b is zero the ratio is 1, so it never counts.
     */
    private static boolean sumsAreClose(double a, double b) {
        return a != 0 && (a * b) >= 0 && abs((a - b) / a) < DELTA_PERCENT;
    }

    /**
     * @param manualInput флаг создания транзакции ручным вводом
     * @param date        дата новой транзакции
     * @param type        тип новой транзакции
     * @param location    текущее местоположение
     */
    public SuggestBuilder(boolean manualInput, Date date, Direction type, Location location) {
        this.mManualInput = manualInput;
        this.mType = type;
        // A null date means now and a null location asks LocationUtils for the current one; either
        // value can still leave mLocation null, which fetchData handles.
        this.mDate = date == null ? new Date() : date;
        this.mLocation = location == null ? LocationUtils.getLocation() : location;
        mCalendar = GregorianCalendar.getInstance();
    }

    /**
     * @return дата новной транзакции
     */
    public Date getDate() {
        return mDate;
    }

    /**
     * @return тип новой транзакции
     */
    public Direction getType() {
        return mType;
    }

    /**
     * Returns tag ids in mResult.tag, merchant ids in mResult.payeeSet, and the best row's
     * account, merchant and payee. For income and expense params must carry the chosen tags, which
     * may be empty; sum is converted from instrument into the currency fixed at the first fetch.
     */
    public Data suggest(BigDecimal sum, Long instrument, Data params, Cancellable task) {
        mResult = new Data();
        mResult.tag = new LinkedHashSet<>();
        mResult.payeeSet = new LinkedHashSet<>();
        this.mParams = params;
        this.mTask = task;
        try {
            // History is fetched only while nothing is cached, so a fetch that found no rows is
            // retried on the next call.
            if (mDataList == null && mMerchantDataList == null) {
                this.mInstrument = instrument != null ? instrument : Profile.getUser().currency;
                fetchData();
                // With no history at all the result is just every profile tag, sorted by title.
                if (mDataList == null && mMerchantDataList == null) {
                    mResult.tag = new LinkedHashSet<>(getSortedTags());
                    return mResult;
                }
            }
            // Every later sum comparison is done in mInstrument, so the entered amount is
            // converted once here.
            this.mSum = Instrument.convert(sum, instrument, this.mInstrument).doubleValue();
            ArrayList<String> payees = new ArrayList<>();
            // платежи отбираем только по организациям
            if (mType == debt || mType == lend) {
                // анализируем данные
                suggestFirstMerchant(mMerchantDataList, payees, null);
                // For debt and lend only payees are ranked; the tag set stays empty.
                mResult.payeeSet.addAll(payees);
            } else if (mParams.tag != null && mParams.tag.size() != 0) {
                // The user's tags become the filter used by suggestMain, and the result tags hold
                // only extra tags added there.
                mTags = mParams.tag;
                suggestFirstMerchant(mMerchantDataList, payees, mParams.tag);
                // предлагаем получателей, не обязательно совпадающих с тегом
                if (payees.size() == 0) {
                    suggestFirstMerchant(mMerchantDataList, payees, null);
                }
                mResult.payeeSet.addAll(payees);
            } else {
                ArrayList<String> tags = new ArrayList<>();
                // The first ranked tag becomes the only filter tag for suggestMain, while every
                // ranked tag goes into the result in rank order; when no tag can be ranked, all
                // profile tags are offered instead.
                suggestFirstTag(mDataList, tags);
                suggestFirstMerchant(mMerchantDataList, payees, null);
                if (tags.size() == 0) {
                    mResult.tag = new LinkedHashSet<>(getSortedTags());
                } else {
                    mTags = new LinkedHashSet<>();
                    mTags.add(tags.get(0));
                    mResult.tag.addAll(tags);
                }
                mResult.payeeSet.addAll(payees);
            }
            // Runs after the tag filter is set, because suggestMain depends on mTags for income
            // and expense.
            suggestMain();
        } catch (Exception e) {
            // A cancelled task surfaces here as TaskCancelledException, so callers get null both
            // on cancellation and on failure.
            return null;
        }
        return mResult;
    }

    /**
     * Tags with a null title sort before the rest; the rest sort by plain String.compareTo on
     * their titles.
     */
    private List<String> getSortedTags() {
        List<Tag> tags = new ArrayList<>(Profile.tags.values());
        Collections.sort(tags, (t1, t2) -> t1.title == null && t2.title == null ? 0
                : t1.title == null ? -1 : t2.title == null ? 1 : t1.title.compareTo(t2.title));
        List<String> tagIds = new ArrayList<>();
        for (Tag t : tags) {
            tagIds.add(t.id);
        }
        return tagIds;
    }

    /**
     * Подготовка данных с локальной базы для анализа
     */
    private void fetchData() throws Exception {
        // The profile is loaded on demand; if it still lacks accounts or tags, nothing is cached
        // and the next suggest call tries again.
        if (Profile.accounts == null || Profile.tags == null) {
            Profile.load();
            if (Profile.accounts == null || Profile.tags == null) {
                return;
            }
        }
        HashMap<String, Account> accounts = new HashMap<>();
        for (Account account : Profile.accounts.values()) {
            // Keeps accounts that have an id and a currency and whose role is either unset or the
            // current user's lid; only these accounts may appear in the query.
            if (account.id != null && account.instrument != null && (account.role == null || account.role.equals(Profile.getUser().lid))) {
                accounts.put(account.id, account);
            }
        }
        if (accounts.size() == 0) {
            return;
        }
        SQLiteDatabase db = WorkWithDataBase.getDb();
        String sql;
        String incomexpense = mType == income ? "income" : "outcome";
        if (mType == debt || mType == lend) {
            // Selects transfers between the debt account and the user's accounts in either
            // direction. The columns are income, incomeAccount, outcome, outcomeAccount, merchant
            // id and payee name, where the name comes from the merchant title or else the raw
            // payee text.
            sql = "SELECT "
                    + "tr.income, tr.incomeAccount, tr.outcome, tr.outcomeAccount, coalesce(tr.merchant, m.id), coalesce(trim(m.title), trim(tr.payee)) "
                    + "FROM `transaction` AS tr "
                    + "LEFT JOIN `merchant` AS m ON (m.id = tr.merchant OR lower(trim(tr.payee)) = lower(trim(m.title)))"
                    + " WHERE tr.state IS NULL AND ((incomeAccount = ? AND outcomeAccount IN (" + WorkWithDataBase.makeSqlPlaceholders(accounts.size()) + ")) OR (outcomeAccount = ? AND incomeAccount IN (" + WorkWithDataBase.makeSqlPlaceholders(accounts.size()) + ")))"
                    + " ORDER BY tr.date DESC";
        } else {
            // Selects plain income or expense rows, meaning one account on both sides, with a
            // non-zero amount on the chosen side and a non-empty tag, inside the date window.
            // Column 8 is true when either bank id is set, which marks an imported row.
            sql = "SELECT "
                    + "tr." + incomexpense + ", tr." + incomexpense + "Account, tr.tag, tr.date, tr.created, tr.latitude, tr.longitude, coalesce(tr.merchant, m.id), " +
                    "coalesce(tr.incomeBankID, tr.outcomeBankID) IS NOT NULL, tr.id, coalesce(trim(m.title), trim(tr.payee)) "
                    + "FROM `transaction` AS tr "
                    + "LEFT JOIN `merchant` AS m ON (m.id = tr.merchant OR lower(trim(tr.payee)) = lower(trim(m.title)))"
                    + " WHERE tr.state IS NULL AND tr.date >= ? AND tr.date <= ? AND NOT (tr." + incomexpense
                    + " IS NULL OR tr." + incomexpense + " IN ('0.0000', '0')) AND NOT (tr.tag IS NULL OR tr.tag = '') AND tr.incomeAccount = tr.outcomeAccount"
                    + " AND tr.incomeAccount IN (" + WorkWithDataBase.makeSqlPlaceholders(accounts.size()) + ")"
                    + " ORDER BY tr.date DESC";
        }
        ArrayList<String> sqlParams = new ArrayList<>();
        if (mType == debt || mType == lend) {
            // The order of the values must match the placeholders: the debt account, then the
            // first account list, then the debt account again, and the second list is appended
            // below.
            sqlParams.add(mDebtAccount);
            sqlParams.addAll(accounts.keySet());
            sqlParams.add(mDebtAccount);
        } else {
            // The window runs from 90 days before the transaction date to the date itself; both
            // ends are formatted by ZenDate.
            mCalendar.setTime(mDate);
            mCalendar.add(Calendar.DAY_OF_MONTH, -90);
            sqlParams.add(ZenDate.format("_yyyy_-_MM_-_dd_", mCalendar.getTime()));
            sqlParams.add(ZenDate.format("_yyyy_-_MM_-_dd_", mDate));
        }
        // Fills the last IN list of either query. Iterating keySet again on the unchanged map
        // gives the same order and count as the placeholders.
        sqlParams.addAll(accounts.keySet());
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, sqlParams.toArray(new String[sqlParams.size()]));
            // No rows leaves both lists null, so suggest falls back to sorted tags.
            if (!cursor.moveToFirst()) {
                return;
            }
            String payeeKey;
            BigDecimal sum;
            boolean auto;
            Data data;
            String[] tags;
            if (mType == debt || mType == lend) {
                // Scratch object reused for each row; only the per-payee entries in hashMap are
                // kept.
                Data base = new Data();
                HashMap<String, Data> hashMap = new HashMap<>();
                do {
                    try {
                        base.payee = ObjectTable.readCursor(String.class, cursor, 5);
                        if (base.payee == null) {
                            // Inside do-while, continue jumps to the loop condition, so a skipped
                            // row still advances the cursor and checks for cancellation.
                            continue;
                        }
                        String incomeAccount = ObjectTable.readCursor(String.class, cursor, 1);
                        String outcomeAccount = ObjectTable.readCursor(String.class, cursor, 3);
                        // Money moving into the debt account counts as a positive outcome sum, and
                        // money coming out counts as a negative income sum. A payee sent 100 and
                        // later paid back 40 therefore nets +60.
                        if (mDebtAccount.equals(incomeAccount)) {
                            sum = Instrument.convert(ObjectTable.readCursor(BigDecimal.class, cursor, 2), accounts.get(outcomeAccount).instrument, mInstrument);
                        } else {
                            sum = Instrument.convert(ObjectTable.readCursor(BigDecimal.class, cursor, 0), accounts.get(incomeAccount).instrument, mInstrument);
                            if (sum != null) {
                                sum = sum.negate();
                            }
                        }
                        if (sum == null || sum.signum() == 0) {
                            continue;
                        }
                        base.sum = sum.doubleValue();
                        base.merchant = ObjectTable.readCursor(String.class, cursor, 4);
                        // Payees are merged case- and space-insensitively; the first row seen,
                        // which is the newest, supplies the displayed name and merchant.
                        payeeKey = base.payee.trim().toLowerCase();
                        data = hashMap.get(payeeKey);
                        if (data == null) {
                            data = new Data();
                            data.id = payeeKey;
                            data.payee = base.payee;
                            data.merchant = base.merchant;
                            data.rawDistance = MAX_DISTANCE;
                            hashMap.put(data.id, data);
                        }
                        data.sum += base.sum;
                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext() && checkTask());
                // Settled payees, with an absolute sum under 0.01, can still be ranked as
                // merchants but never reach suggestMain.
                for (Data data1 : hashMap.values()) {
                    if (mMerchantDataList == null) {
                        mMerchantDataList = new ArrayList<>();
                    }
                    mMerchantDataList.add(data1);
                    if (abs(data1.sum) < 0.01) {
                        continue;
                    }
                    if (mDataList == null) {
                        mDataList = new ArrayList<>();
                    }
                    mDataList.add(data1);
                }
                return;
            }
            mCalendar.setTime(mDate);
            // Weekday, hour and day of month are taken before the calendar is truncated to
            // midnight, for the rating below.
            int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
            int hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
            int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
            float[] results = {MAX_DISTANCE};
            long currentDate;
            mCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mCalendar.set(Calendar.MINUTE, 0);
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            currentDate = mCalendar.getTimeInMillis();
            do {
                try {
                    sum = ObjectTable.readCursor(BigDecimal.class, cursor, 0);
                    if (sum == null || sum.signum() == 0) {
                        continue;
                    }
                    // Amounts are converted from the row account's currency; the query guarantees
                    // that account is in the map.
                    sum = Instrument.convert(sum, accounts.get(cursor.getString(1)).instrument, mInstrument);
                    data = new Data();
                    // отмечаем транзакции, импортированные автоматически
                    auto = ObjectTable.readCursor(Boolean.class, cursor, 8).booleanValue();
                    data.id = ObjectTable.readCursor(String.class, cursor, 9);
                    data.sum = sum.doubleValue();
                    data.account = ObjectTable.readCursor(String.class, cursor, 1);
                    data.merchant = ObjectTable.readCursor(String.class, cursor, 7);
                    data.payee = ObjectTable.readCursor(String.class, cursor, 10);
                    // Only tag ids known to the profile are kept, in stored order; a row left with
                    // none is skipped.
                    tags = cursor.getString(2).split(",");
                    for (String tag1 : tags) {
                        if (Profile.getTag(tag1) != null) {
                            if (data.tag == null) {
                                data.tag = new LinkedHashSet<>();
                            }
                            data.tag.add(tag1);
                        }
                    }
                    if (data.tag == null) {
                        continue;
                    }
                    // Without a current location results[0] keeps its initial MAX_DISTANCE, so
                    // every row counts as far.
                    if (mLocation != null) {
                        try {
                            Double lat = ObjectTable.readCursor(Double.class, cursor, 5);
                            Double lon = ObjectTable.readCursor(Double.class, cursor, 6);
                            if (lat != null && lon != null) {
                                distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), lat, lon, results);
                                if (results[0] > FAR_DISTANCE) {
                                    results[0] = MAX_DISTANCE;
                                }
                            } else {
                                results[0] = MAX_DISTANCE;
                            }
                        } catch (Exception e) {
                            results[0] = MAX_DISTANCE;
                        }
                    }
                    data.rawDistance = results[0];
                    long timestamp = cursor.getLong(4) * 1000L;
                    long date = ZenDate.parse(cursor.getString(3), "yyyy-MM-dd");
                    // Whole days from midnight of the new transaction's date back to the row's
                    // date, clamped at zero; a row three days older gives 259200000 / 86400000 =
                    // 3.
                    data.date = (int) (max(0L, (currentDate - date)) / 86400000L);
                    // Takes the time of day from the creation timestamp, which is in seconds, and
                    // adds it to the row's date, so the hour check reflects when the row was
                    // entered.
                    mCalendar.setTimeInMillis(timestamp);
                    mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    mCalendar.set(Calendar.MINUTE, 0);
                    mCalendar.set(Calendar.SECOND, 0);
                    mCalendar.set(Calendar.MILLISECOND, 0);
                    mCalendar.setTimeInMillis(date + timestamp - mCalendar.getTimeInMillis());
                    // Each of weekday, hour and day of month that matches the new transaction adds
                    // one point, so the rating is 0 to 3.
                    if (mCalendar.get(Calendar.DAY_OF_WEEK) == weekDay) {
                        data.rating++;
                    }
                    if (mCalendar.get(Calendar.HOUR_OF_DAY) == hourOfDay) {
                        data.rating++;
                    }
                    if (mCalendar.get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
                        data.rating++;
                    }
                    if (mDataList == null) {
                        mDataList = new ArrayList<>();
                    }
                    mDataList.add(data);
                    // Bank-imported rows go only into mDataList; all others go into both lists.
                    if (auto) {
                        continue;
                    }
                    if (mManualDataList == null) {
                        mManualDataList = new ArrayList<>();
                    }
                    mManualDataList.add(data);
                } catch (Exception e) {
                }
            } while (cursor.moveToNext() && checkTask());
            // Merchants are ranked from the same rows, so both fields refer to one list.
            mMerchantDataList = mDataList;
        } catch (Exception e) {
            // Cancellation from the loop condition also lands here: the caches are cleared, and
            // because mMerchantDataList is assigned only after the loop it stays null, so the next
            // call fetches again.
            mDataList = null;
            mManualDataList = null;
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Groups rows by their first tag, keeping the smallest distance and date, the total rating and
     * the number of rows whose sum is close to mSum. The groups are then sorted with COMPARATOR
     * and their ids are appended to tags.
     */
    private void suggestFirstTag(ArrayList<Data> dataList, ArrayList<String> tags) throws Exception {
        HashMap<String, SuggestData> hashMap = new HashMap<>();
        HashSet<String> outData = new HashSet<>();
        double maxDistance = 0;
        for (Data data : dataList) {
            checkTask();
            String tag = data.tag.iterator().next();
            SuggestData suggestData = hashMap.get(tag);
            if (suggestData == null) {
                suggestData = new SuggestData();
                suggestData.id = tag;
                suggestData.distance = data.rawDistance;
                suggestData.date = data.date;
                hashMap.put(tag, suggestData);
            } else {
                suggestData.distance = Math.min(data.rawDistance, suggestData.distance);
                suggestData.date = Math.min(data.date, suggestData.date);
            }
            suggestData.rating += data.rating;
            // maxDistance tracks the largest known distance among groups with a matching row;
            // outData holds near groups that have had no matching row so far.
            if (sumsAreClose(mSum, data.sum)) {
                suggestData.count++;
                if (suggestData.distance < MAX_DISTANCE) {
                    maxDistance = Math.max(maxDistance, suggestData.distance);
                }
                outData.remove(tag);
            } else if (suggestData.distance < MAX_DISTANCE && suggestData.count == 0) {
                outData.add(tag);
            }
        }
        // When several near groups lack a matching sum, they are moved back to that largest
        // matching distance, where the count rule puts matching groups first, or to MAX_DISTANCE
        // when none matched. A single such group keeps its distance.
        if (outData.size() > 1) {
            for (String tag : outData) {
                SuggestData suggestData = hashMap.get(tag);
                suggestData.distance = maxDistance > 0 ? maxDistance : MAX_DISTANCE;
            }
        }
        if (hashMap.size() > 0) {
            ArrayList<SuggestData> groups = new ArrayList<>();
            groups.addAll(hashMap.values());
            Collections.sort(groups, COMPARATOR);
            for (SuggestData group : groups) {
                tags.add(group.id);
            }
        }
    }

    /**
     * Groups rows by merchant id, optionally only rows sharing at least one tag with the filter,
     * and appends the ranked merchant ids to payees. Count stays zero here, so ranking uses
     * distance, rating and date.
     */
    private void suggestFirstMerchant(ArrayList<Data> dataList, ArrayList<String> payees, Set<String> tag) throws Exception {
        HashMap<String, SuggestData> hashMap = new HashMap<>();
        for (Data data : dataList) {
            checkTask();
            // фильтр по тегам
            if (tag != null && !checkContaining(data.tag, tag)) {
                continue;
            }
            // не учитываем пустые организации
            if (data.merchant == null) {
                continue;
            }
            SuggestData suggestData = hashMap.get(data.merchant);
            if (suggestData == null) {
                suggestData = new SuggestData();
                suggestData.id = data.merchant;
                suggestData.distance = data.rawDistance;
                suggestData.date = data.date;
                hashMap.put(suggestData.id, suggestData);
            } else {
                suggestData.distance = Math.min(data.rawDistance, suggestData.distance);
                suggestData.date = Math.min(data.date, suggestData.date);
            }
            suggestData.rating += data.rating;
        }
        if (hashMap.size() > 0) {
            ArrayList<SuggestData> groups = new ArrayList<>();
            groups.addAll(hashMap.values());
            Collections.sort(groups, COMPARATOR);
            for (SuggestData group : groups) {
                payees.add(group.id);
            }
        }
    }

    /**
     * True when the two sets share at least one value; an empty set1 gives false.
     */
    private boolean checkContaining(Set<String> set1, Set<String> set2) {
        boolean result = false;
        for (String value : set1) {
            if (set2.contains(value)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Filters the cached rows for the current call, ranks them and copies the best row's account,
     * merchant and payee into mResult. For income and expense it then adds the tags of every kept
     * row in rank order.
     */
    private void suggestMain() throws Exception {
        ArrayList<Data> dataList;
        if (!(mType == debt || mType == lend) && mManualInput) {
            dataList = mManualDataList;
        } else {
            dataList = mDataList;
        }
        // Entered by hand while every row of the history came from a bank: the tags and payees
        // found above stay, there is no row to take the account and payee from.
        if (dataList == null) {
            return;
        }
        ArrayList<Data> outData = new ArrayList<>();
        ArrayList<Data> distData = new ArrayList<>();
        double maxDistance = 0;
        for (Data data : dataList) {
            checkTask();
            if (mType == debt || mType == lend) {
                // Debt rows are kept only when their net balance has the same sign as the entered
                // sum; a zero sum keeps none.
                if (data.sum * mSum <= 0) {
                    continue;
                }
            } else {
                if (mType != debt && mType != lend && (data.tag == null || !data.tag.containsAll(mTags))) {
                    continue;
                }
            }
            // The Data objects are cached across suggest calls, so distance and count from the
            // previous ranking must be reset before reuse.
            data.distance = data.rawDistance;
            data.count = 0;
            if (sumsAreClose(mSum, data.sum)) {
                data.count++;
                if (data.rawDistance < MAX_DISTANCE) {
                    maxDistance = Math.max(maxDistance, data.rawDistance);
                }
            } else if (data.rawDistance < MAX_DISTANCE) {
                distData.add(data);
            }
            outData.add(data);
        }
        if (outData.size() == 0) {
            return;
        }
        // Same rule as in suggestFirstTag, applied to single rows: near rows whose sum doesn't
        // match are moved to the largest matching distance when there is more than one of them.
        if (distData.size() > 1) {
            for (Data data : distData) {
                data.distance = maxDistance > 0 ? maxDistance : MAX_DISTANCE;
            }
        }
        Collections.sort(outData, COMPARATOR);
        int i = 0;
        for (Data data : outData) {
            // Only the top row supplies the account, merchant and payee; debt rows have no
            // account, so the account stays null for debt and lend.
            if (i == 0) {
                mResult.account = data.account;
                mResult.merchant = data.merchant;
                mResult.payee = data.payee;
                // When only the merchant is known, its title is loaded; if loading fails the payee
                // stays null, and a blank payee is cleared too.
                if (mResult.merchant != null && mResult.payee == null) {
                    try {
                        mResult.payee = new Merchant(mResult.merchant).title;
                    } catch (Exception e) {
                        mResult.payee = null;
                    }
                }
                if (mResult.payee != null && mResult.payee.trim().length() == 0) {
                    mResult.payee = null;
                }
            }
            // Debt and lend need only the top row and never add tags.
            if (mType == debt || mType == lend) {
                break;
            }
            // дополняем набор рассчитанных тегов
            for (String tag : data.tag) {
                if (mResult.tag == null) {
                    mResult.tag = new LinkedHashSet<>();
                }
                // Adds co-occurring tags not already chosen, keeping the first position each one
                // gets.
                if (!mTags.contains(tag) && !mResult.tag.contains(tag)) {
                    mResult.tag.add(tag);
                }
            }
            i++;
        }

    }

    /**
     * Returns true so it can sit in a loop condition; when the task is cancelled it throws
     * TaskCancelledException instead.
     */
    private boolean checkTask() throws Exception {
        if (mTask != null && mTask.isCancelled()) {
            throw new TaskCancelledException();
        }
        return true;
    }

    private static class TaskCancelledException extends Exception {
    }


    /**
     * Ranking entry. id is a tag id, merchant id, transaction id or lowercased payee; distance is
     * in metres or MAX_DISTANCE; date is days back; count is the number of rows with a matching
     * sum.
     */
    private static class SuggestData {
        String id;
        double distance;
        int date;
        int rating;
        int count;
    }

    /**
     * One history row, or one payee's net total for debt and lend, with sum in mInstrument and
     * rawDistance as measured at fetch. As a result object it also carries the suggested tags and
     * merchant ids.
     */
    public static class Data extends SuggestData {
        public String account;
        public String payee;
        public String merchant;
        public Set<String> tag;
        public Set<String> payeeSet;
        double sum;
        double rawDistance;
    }
}
