/*
 * Models a financial account row and keeps its running balance. It maps the row to and from a
 * SQLite cursor, ContentValues and JSON, and updates the balance as transactions are applied,
 * cancelled or undone. Static helpers query the transaction table to suggest a counterpart account
 * for a transfer and to rank recently used accounts, caching that ranking under the class lock
 * until it is cleared. Balance writes go through synchronized methods that stamp changed, and
 * merge compares that stamp so an older incoming balance never replaces a newer local one. Before
 * deletion, transactions, reminder markers and reminders pointing at the account are removed or
 * repointed.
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
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

public class Account extends ObjectTable {

    public static final int EVENT_CODE = 10000;
    /**
     * Values of the type column; getTitle, isDebt, isSavings, writeToJSON, onBeforeDelete and the
     * most-active ranking compare against these exact strings.
     */
    public static final String TYPE_CCARD = "ccard";
    public static final String TYPE_CASH = "cash";
    public static final String TYPE_DEBT = "debt";
    public static final String TYPE_EMONEY = "emoney";
    public static final String TYPE_CHECKING = "checking";
    public static final String TYPE_LOAN = "loan";
    public static final String TYPE_DEPOSIT = "deposit";

    /**
     * The index in each trailing comment is the position fromCursor reads for that field, so this
     * array and fromCursor must be reordered together.
     */
    protected static String[] columns = new String[]{
            "id", //0
            "instrument", //1
            "type", //2
            "balance", //3
            "startBalance", //4
            "title", //5
            "inBalance", //6
            "creditLimit", //7
            "changed",  //8
            "archive", //9
            "user", //10
            "company", //11
            "enableSMS", //12
            "syncID", //13
            "enableCorrection", //14
            "hidden", //15
            "role", //16
            "capitalization", //17
            "percent", //18
            "startDate", //19
            "endDateOffset", //20
            "endDateOffsetInterval", //21
            "payoffStep", //22
            "payoffInterval", //23
            "pluginConnection", //24
            "savings" //25
    };

    public Long instrument;
    public String type;
    public BigDecimal balance;
    public BigDecimal startBalance;
    public String title;
    public Boolean inBalance;
    public BigDecimal creditLimit;
    public Long user;
    public Long role;
    public Long company;
    public Boolean enableSMS;
    /**
     * Ordered, de-duplicated tokens parsed from the comma-separated syncID column; setSyncId
     * leaves it null rather than empty when no token survives, and every set created here is
     * wrapped as synchronized.
     */
    public Set<String> syncID;
    public Boolean enableCorrection;
    public Boolean hidden;
    public Boolean capitalization;
    public Float percent;
    public Date startDate;
    public Integer endDateOffset;
    public String endDateOffsetInterval;
    public Integer payoffStep;
    public String payoffInterval;
    public Boolean archive;
    public String pluginConnection;
    public Boolean savings;
    /**
     * Lazy cache for getMostActiveAccounts, guarded by the Account class lock; null means not yet
     * computed or cleared, and it stays null if a fetch finds no qualifying account.
     */
    private static ArrayList<Account> sMostActiveAccounts;

    /**
     * Field-by-field copy that shares references, so the syncID set and the mutable startDate are
     * the same objects as in the source and changing them through the copy changes the original.
     */
    public Account(Account account) {
        this.lid = account.lid;
        this.id = account.id;
        this.changed = account.changed;
        this.type = account.type;
        this.title = account.title;
        this.user = account.user;
        this.role = account.role;
        this.instrument = account.instrument;
        this.company = account.company;
        this.balance = account.balance;
        this.startBalance = account.startBalance;
        this.creditLimit = account.creditLimit;
        this.inBalance = account.inBalance;
        this.archive = account.archive;
        this.enableSMS = account.enableSMS;
        this.enableCorrection = account.enableCorrection;
        this.hidden = account.hidden;
        this.syncID = account.syncID;
        this.capitalization = account.capitalization;
        this.percent = account.percent;
        this.startDate = account.startDate;
        this.endDateOffset = account.endDateOffset;
        this.endDateOffsetInterval = account.endDateOffsetInterval;
        this.payoffStep = account.payoffStep;
        this.payoffInterval = account.payoffInterval;
        this.pluginConnection = account.pluginConnection;
        this.savings = account.savings;
    }

    /**
     * Defaults for a new account: SMS, correction and inBalance on, not archived, all amounts
     * zero; any exception while reading the profile user leaves user null, so construction never
     * fails on it.
     */
    public Account() {
        enableSMS = true;
        enableCorrection = true;
        inBalance = true;
        archive = false;
        balance = BigDecimal.ZERO;
        startBalance = BigDecimal.ZERO;
        creditLimit = BigDecimal.ZERO;

        try {
            user = Profile.getUserId();
        } catch (Exception ignored) {
            user = null;
        }
    }

    /**
     * An id unknown to the profile resolves to null and therefore yields false.
     */
    public static boolean hasType(String accountId, String type) {
        return hasType(Profile.getAccount(accountId), type);
    }

    /**
     * Null-safe type check: a null account or a null type never matches.
     */
    public static boolean hasType(Account account, String type) {
        return account != null && account.type != null && account.type.equals(type);
    }

    public Account(String id) throws ObjectTable.ObjectNotFoundException {
        super(id);
    }

    public Account(ContentValues cv) throws Exception {
        super(cv);
    }

    public static String getSQLTable() {
        return "account";
    }

    /**
     * Chooses the account to pre-fill as the other side of a transfer. Candidates are unarchived
     * accounts other than mainAccountId that have no role, belong to the current user's role or
     * are explicitly not hidden, optionally narrowed by type and instrument. With two or more
     * candidates, the most recent matching transfer involving the main account decides; otherwise
     * the first candidate in the iteration order of Profile.accounts is returned, or null when
     * there is none.
     */
    public static Account getTransferAccount(String mainAccountId, boolean isIncome, String type, Long instrument) {
        // Index 0 holds the main account so the list doubles as the bind arguments: the first
        // placeholder takes the main account and the rest fill the IN list.
        ArrayList<String> accountIds = new ArrayList<>();
        accountIds.add(mainAccountId);
        String accountId = null;

        for (Account account : Profile.accounts.values()) {
            if (!account.isArchived()
                    && !account.id.equals(mainAccountId)
                    && (account.role == null || account.role.equals(Profile.getUser().lid) || (account.hidden != null && !account.hidden))
                    && (type == null || account.type.equals(type))
                    && (instrument == null || account.instrument.equals(instrument)))
                accountIds.add(account.id);
        }
        // A size above 2 means at least two candidates; with exactly one there is nothing to
        // choose and the fallback below returns it.
        if (accountIds.size() > 2) {
            SQLiteDatabase db = WorkWithDataBase.getDb();
            // For an income transfer the main account is the income side, so the counterpart is
            // read from outcomeAccount, and the reverse for outcome. Example: main A, candidates B
            // and C, isIncome true selects outcomeAccount where incomeAccount = A and
            // outcomeAccount IN (B, C). Only rows with null state and different sides count,
            // newest first.
            String sql = "SELECT " + (isIncome ? "outcome" : "income") + "Account FROM `transaction`"
                    + " WHERE state IS NULL AND incomeAccount != outcomeAccount AND " + (isIncome ? "income" : "outcome") + "Account = ?"
                    + " AND " + (isIncome ? "outcome" : "income") + "Account IN (" + WorkWithDataBase.makeSqlPlaceholders(accountIds.size() - 1) + ")"
                    + " ORDER BY date DESC, created DESC LIMIT 1";

            Cursor c = null;
            try {
                // When no row matches, reading column 0 from the empty cursor throws, and the
                // empty catch leaves accountId null so the first candidate is used.
                c = db.rawQuery(sql, accountIds.toArray(new String[accountIds.size()]));
                c.moveToFirst();
                accountId = c.getString(0);
            } catch (Exception ignored) {
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        if (accountId != null)
            return Profile.getAccount(accountId);
        else if (accountIds.size() > 1)
            return Profile.getAccount(accountIds.get(1));
        else
            return null;
    }

    /**
     * Renames the incoming private flag to the local hidden column, defaulting to false when the
     * key is absent; writeToJSON writes hidden back out under private.
     */
    public static ContentValues onBeforeImportObject(SQLiteDatabase db, Context context, ContentValues cv) throws Exception {
        Boolean v = cv.containsKey("private") ? cv.getAsBoolean("private") : false;
        cv.remove("private");
        cv.put("hidden", v);

        return cv;
    }

    /**
     * Loads every account sorted by title, ignoring case, ascending.
     */
    public static ArrayList<Account> loadAll() throws Exception {
        return loadAll(Account.class, "title COLLATE NOCASE", "ASC");
    }

    /**
     * The next getMostActiveAccounts call recomputes the ranking from the database.
     */
    public static void clearMostActiveAccounts() {
        synchronized (Account.class) {
            sMostActiveAccounts = null;
        }
    }

    /**
     * Returns the cached list itself, not a copy, so any caller that modifies it changes what
     * every other caller sees; a null result is not cached and is retried on the next call.
     */
    public static ArrayList<Account> getMostActiveAccounts() {
        synchronized (Account.class) {
            if (sMostActiveAccounts == null) {
                sMostActiveAccounts = fetchMostUsefulAccounts();
            }
            return sMostActiveAccounts;
        }
    }

    /**
     * Tries a 3-day window, widens to 90 days if nothing qualified, then falls back to every
     * unarchived non-debt account visible to the current user's role, in map order. It returns
     * null only when all three steps find nothing or the profile has no user or accounts.
     */
    private static ArrayList<Account> fetchMostUsefulAccounts() {
        ArrayList<Account> accounts = fetchMostUsefulAccounts(3);
        if (accounts == null)
            accounts = fetchMostUsefulAccounts(90);
        if (accounts == null && Profile.accounts != null && Profile.getUser() != null) {
            for (Account account : Profile.accounts.values()) {
                if (!account.archive && !account.type.equals(TYPE_DEBT) && (account.role == null || account.role.equals(Profile.getUser().lid))) {
                    if (accounts == null) {
                        accounts = new ArrayList<>();
                    }
                    accounts.add(account);
                }
            }
        }
        return accounts;
    }

    /**
     * Ranks accounts by how many qualifying transactions touched them in the last given number of
     * days. Each transaction counts once for its income account, and once more for its outcome
     * account only when that differs, so a transfer A to B adds one to each while a same-account
     * entry adds one. Rows with a bank id on either side or whose tag contains the correction tag
     * id are excluded. Returns null instead of an empty list.
     */
    private static ArrayList<Account> fetchMostUsefulAccounts(int days) {
        if (Profile.getUser() == null || Profile.accounts == null) {
            return null;
        }

        ArrayList<Account> accounts = new ArrayList<>();
        // days is an int, so only a number can reach the date modifier; with 3, the cutoff is
        // date(date(), '-3 day'), today minus three days.
        String filter = "state IS NULL AND date >= date(date(), '-" + String.valueOf(days) + " day')"
                + " AND COALESCE(incomeBankID, '') = '' AND COALESCE(outcomeBankID, '') = ''"
                + " AND (tag IS NULL OR tag NOT LIKE '%" + Profile.getCorrectionTagId() + "%')";
        String sql = "SELECT account, sum(count) FROM (" +
                "SELECT * FROM (" +
                "SELECT incomeAccount AS account, count(*) AS count FROM `transaction` WHERE " + filter + " GROUP BY incomeAccount ORDER BY count(*) DESC) q" +
                " UNION ALL " +
                "SELECT * FROM (" +
                "SELECT outcomeAccount AS account, count(*) AS count FROM `transaction` WHERE incomeAccount <> outcomeAccount AND " + filter + " GROUP BY outcomeAccount ORDER BY count(*) DESC) q" +
                ") GROUP BY account ORDER BY sum(count) DESC";

        Cursor c = null;
        try {
            SQLiteDatabase db = WorkWithDataBase.getDb();
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                do {
                    String id = c.getString(0);
                    Account account = Profile.getAccount(id);
                    // Archived, debt and other-role accounts are skipped, while the remaining ones
                    // keep the query's descending count order.
                    if (account != null && !account.archive && !account.type.equals(TYPE_DEBT) && (account.role == null || account.role.equals(Profile.getUser().lid))) {
                        accounts.add(account);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            // Query errors are reported, and any accounts collected before the failure are still
            // returned.
            DalreTra.reportException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return accounts.size() > 0 ? accounts : null;
    }

    /**
     * Converts the stored balance into the new instrument before switching, so the amount keeps
     * its value; setBalance also stamps changed. If conversion throws, getBalance yields zero and
     * the balance becomes zero. The equality check runs outside the lock.
     */
    public void setInstrument(Long newInstrumentID) {
        if (!instrument.equals(newInstrumentID)) {
            synchronized (this) {
                setBalance(getBalance(newInstrumentID));
                instrument = newInstrumentID;
            }
        }
    }

    public Instrument getInstrument() {
        return Profile.getInstrument(instrument);
    }

    /**
     * Builds a Company from the stored id on each call; any exception from the Company constructor
     * yields null.
     */
    public Company getCompany() {
        Company c = null;
        try {
            c = new Company(company);
        } catch (Exception ignored) {
        }
        return c;
    }

    /**
     * Debt accounts show a fixed localized label instead of their stored title; toString still
     * returns the raw title.
     */
    public String getTitle() {
        if (hasType(TYPE_DEBT)) {
            return ZenUtils.getString(R.string.account_debt);
        }
        return title;
    }

    /**
     * Adds a signed delta as one locked read-and-write, so concurrent updates on the same account
     * cannot lose an increment.
     */
    public synchronized void updateBalance(BigDecimal change) {
        setBalance(getBalance().add(change));
    }

    /**
     * Every balance write stamps changed with the current unix time, which merge uses to decide
     * whose balance wins.
     */
    public synchronized void setBalance(BigDecimal newBalance) {
        changed = ZenDate.getUnixTimestamp();
        balance = newBalance;
    }

    public synchronized BigDecimal getBalance() {
        return (balance == null) ? BigDecimal.ZERO : balance;
    }

    /**
     * Balance expressed in another instrument. A null or zero balance, or an account instrument
     * the profile does not know, skips conversion and returns the raw balance or zero; if convert
     * throws, zero is returned.
     */
    public synchronized BigDecimal getBalance(Long currency) {
        BigDecimal res = BigDecimal.ZERO;
        Instrument i = getInstrument();

        try {
            if (i != null && balance != null && balance.signum() != 0) {
                res = i.convert(balance, currency);
            } else {
                res = ((balance == null) ? BigDecimal.ZERO : balance);
            }
        } catch (Exception ex) {

        }
        return res;
    }

    /**
     * Balance, startBalance and changed come from the incoming copy only when the local stamp is
     * missing or strictly older; every other field is always overwritten, even with null. Example:
     * local changed 200 and incoming 150 keep the local balance but take the incoming title.
     */
    public void merge(final Account newAccount) {
        synchronized (this) {
            if (changed == null || (newAccount.changed != null && changed < newAccount.changed)) {
                changed = newAccount.changed;
                balance = newAccount.balance;
                startBalance = newAccount.startBalance;
            }
        }
        creditLimit = newAccount.creditLimit;
        instrument = newAccount.instrument;
        company = newAccount.company;
        title = newAccount.title;
        type = newAccount.type;
        user = newAccount.user;
        role = newAccount.role;
        inBalance = newAccount.inBalance;
        archive = newAccount.archive;
        enableSMS = newAccount.enableSMS;
        enableCorrection = newAccount.enableCorrection;
        hidden = newAccount.hidden;
        syncID = newAccount.syncID;
        capitalization = newAccount.capitalization;
        percent = newAccount.percent;
        startDate = newAccount.startDate;
        endDateOffset = newAccount.endDateOffset;
        endDateOffsetInterval = newAccount.endDateOffsetInterval;
        payoffStep = newAccount.payoffStep;
        payoffInterval = newAccount.payoffInterval;
        pluginConnection = newAccount.pluginConnection;
        savings = newAccount.savings;
    }

    public boolean hasType(String type) {
        return hasType(this, type);
    }

    public boolean isDebt() {
        return type != null && type.equals(TYPE_DEBT);
    }

    /**
     * A null flag counts as not in balance.
     */
    public boolean isInBalance() {
        return (inBalance != null && inBalance);
    }

    /**
     * A null flag counts as not archived.
     */
    public boolean isArchived() {
        return (archive != null && archive);
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public void fromCursor(Cursor c) throws Exception {
        id = readCursor(String.class, c, 0);
        instrument = readCursor(Long.class, c, 1);
        type = readCursor(String.class, c, 2);
        balance = readCursor(BigDecimal.class, c, 3);
        startBalance = readCursor(BigDecimal.class, c, 4);
        title = readCursor(String.class, c, 5);
        inBalance = readCursor(Boolean.class, c, 6);
        creditLimit = readCursor(BigDecimal.class, c, 7);
        changed = readCursor(Long.class, c, 8);
        archive = readCursor(Boolean.class, c, 9);
        user = readCursor(Long.class, c, 10);
        company = readCursor(Long.class, c, 11);
        enableSMS = readCursor(Boolean.class, c, 12);
        setSyncId(readCursor(String.class, c, 13));
        enableCorrection = readCursor(Boolean.class, c, 14);
        hidden = readCursor(Boolean.class, c, 15);
        role = readCursor(Long.class, c, 16);
        capitalization = readCursor(Boolean.class, c, 17);
        percent = readCursor(Float.class, c, 18);
        startDate = readCursor(Date.class, c, 19);
        endDateOffset = readCursor(Integer.class, c, 20);
        endDateOffsetInterval = readCursor(String.class, c, 21);
        payoffStep = readCursor(Integer.class, c, 22);
        payoffInterval = readCursor(String.class, c, 23);
        pluginConnection = readCursor(String.class, c, 24);
        savings = readCursor(Boolean.class, c, 25);
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        id = cvGet(String.class, cv, "id");
        instrument = cvGet(Long.class, cv, "instrument");
        type = cvGet(String.class, cv, "type");
        balance = cvGet(BigDecimal.class, cv, "balance");
        startBalance = cvGet(BigDecimal.class, cv, "startBalance");
        title = cvGet(String.class, cv, "title");
        inBalance = cvGet(Boolean.class, cv, "inBalance");
        creditLimit = cvGet(BigDecimal.class, cv, "creditLimit");
        changed = cvGet(Long.class, cv, "changed");
        archive = cvGet(Boolean.class, cv, "archive");
        user = cvGet(Long.class, cv, "user");
        company = cvGet(Long.class, cv, "company");
        enableSMS = cvGet(Boolean.class, cv, "enableSMS");
        setSyncId(cvGet(String.class, cv, "syncID"));
        enableCorrection = cvGet(Boolean.class, cv, "enableCorrection");
        hidden = cvGet(Boolean.class, cv, "hidden");
        role = cvGet(Long.class, cv, "role");
        capitalization = cvGet(Boolean.class, cv, "capitalization");
        percent = cvGet(Float.class, cv, "percent");
        startDate = cvGet(Date.class, cv, "startDate");
        endDateOffset = cvGet(Integer.class, cv, "endDateOffset");
        endDateOffsetInterval = cvGet(String.class, cv, "endDateOffsetInterval");
        payoffStep = cvGet(Integer.class, cv, "payoffStep");
        payoffInterval = cvGet(String.class, cv, "payoffInterval");
        pluginConnection = cvGet(String.class, cv, "pluginConnection");
        savings = cvGet(Boolean.class, cv, "savings");
    }

    @Override
    public ContentValues toContentValues() throws Exception {
        ContentValues cv = new ContentValues();

        if (id == null) {
            id = UUID.randomUUID().toString();
        }

        if (instrument == null) {
            throw new Exception("Instrument is null");
        }

        if (creditLimit == null) {
            creditLimit = BigDecimal.ZERO;
        }

        if (startBalance == null) {
            startBalance = BigDecimal.ZERO;
        }

        cvPut(cv, "id", id);
        cvPut(cv, "instrument", instrument);
        cvPut(cv, "title", title);
        cvPut(cv, "type", type);
        cvPut(cv, "user", user);
        cvPut(cv, "archive", archive);
        cvPut(cv, "balance", balance);
        cvPut(cv, "changed", changed);
        cvPut(cv, "company", company);
        cvPut(cv, "enableSMS", enableSMS);
        cvPut(cv, "enableCorrection", enableCorrection);
        cvPut(cv, "inBalance", inBalance);
        cvPut(cv, "creditLimit", creditLimit);
        cvPut(cv, "startBalance", startBalance);
        cvPut(cv, "role", role);
        cvPut(cv, "hidden", hidden);
        cvPut(cv, "syncID", syncID);
        cvPut(cv, "capitalization", capitalization);
        cvPut(cv, "percent", percent);
        cvPut(cv, "startDate", startDate);
        cvPut(cv, "endDateOffset", endDateOffset);
        cvPut(cv, "endDateOffsetInterval", endDateOffsetInterval);
        cvPut(cv, "payoffStep", payoffStep);
        cvPut(cv, "payoffInterval", payoffInterval);
        cvPut(cv, "pluginConnection", pluginConnection);
        cvPut(cv, "savings", savings);

        return cv;
    }

    /**
     * Splits on commas, collapses whitespace in each piece, drops empty pieces and keeps
     * first-seen order without duplicates. Example: "a,,b,a" splits into a, an empty piece, b and
     * a; the empty piece is dropped and the repeated a is stored once. A null or all-empty value
     * leaves syncID null.
     */
    public void setSyncId(String value) {
        Set<String> syncIDs = null;
        if (value != null) {
            String[] values = value.split(",");
            for (String v : values) {
                v = ZenUtils.collapseWhitespaces(v);
                if (v != null && v.length() > 0) {
                    if (syncIDs == null) {
                        syncIDs = Collections.synchronizedSet(new LinkedHashSet<String>());
                    }
                    syncIDs.add(v);
                }
            }
        }
        this.syncID = syncIDs;
    }

    /**
     * Turns SMS on even when id is null or already present; returns true only when a new id was
     * actually added.
     */
    public boolean addSyncId(String id) {
        if (syncID == null) {
            syncID = Collections.synchronizedSet(new LinkedHashSet<String>());
        }

        enableSMS = true;

        return id != null && syncID.add(id);
    }

    /**
     * Turns SMS on regardless of the outcome; returns true when at least one id in the collection
     * was new.
     */
    public boolean addSyncId(Collection<String> ids) {
        if (syncID == null) {
            syncID = Collections.synchronizedSet(new LinkedHashSet<String>());
        }

        enableSMS = true;

        return ids != null && syncID.addAll(ids);
    }

    @Override
    public void writeToJSON(JsonGenerator g) throws Exception {
        if (user == null) {
            user = Profile.getUserId();
        }

        if (archive == null) {
            archive = false;
        }

        if (type.equals(TYPE_CASH)) {
            enableSMS = null;
        }

        if (inBalance == null) {
            inBalance = false;
        }

        if (balance == null) {
            balance = BigDecimal.ZERO;
        }

        if (startBalance == null) {
            startBalance = BigDecimal.ZERO;
        }

        // Removes blank tokens one at a time and restarts the scan after each removal, because
        // removing from the set while its for-each loop continues would throw
        // ConcurrentModificationException.
        if (syncID != null && syncID.size() > 0) {
            boolean removed = true;
            while (removed) {
                removed = false;

                for (String sid : syncID) {
                    if (sid.trim().length() == 0) {
                        syncID.remove(sid);
                        removed = true;
                        break;
                    }
                }
            }
        }

        jsonPut(g, "id", id);
        jsonPut(g, "instrument", instrument);
        jsonPut(g, "title", title);
        jsonPut(g, "type", type);
        jsonPut(g, "user", user);
        jsonPut(g, "archive", archive);
        jsonPut(g, "balance", balance);
        jsonPut(g, "changed", changed);

        // Cash, e-money and debt accounts always export company, enableSMS and syncID as explicit
        // nulls.
        if (!type.equals(TYPE_CASH) && !type.equals(TYPE_EMONEY) && !type.equals(TYPE_DEBT)) {
            jsonPut(g, "company", company);
            jsonPut(g, "enableSMS", enableSMS);
            jsonPut(g, "syncID", syncID);
        } else {
            jsonPut(g, "company", null);
            jsonPut(g, "enableSMS", null);
            jsonPut(g, "syncID", null);
        }

        jsonPut(g, "creditLimit", creditLimit);
        jsonPut(g, "enableCorrection", enableCorrection);
        jsonPut(g, "inBalance", inBalance);
        jsonPut(g, "startBalance", startBalance);
        // hidden is exported under the key private, the reverse of onBeforeImportObject.
        jsonPut(g, "private", hidden);
        jsonPut(g, "role", role);
        jsonPut(g, "capitalization", capitalization);
        jsonPut(g, "percent", percent);
        jsonPut(g, "startDate", startDate);
        jsonPut(g, "endDateOffset", endDateOffset);
        jsonPut(g, "endDateOffsetInterval", endDateOffsetInterval);
        jsonPut(g, "payoffStep", payoffStep);
        jsonPut(g, "payoffInterval", payoffInterval);
        jsonPut(g, "savings", savings);
    }

    @Override
    protected void onBeforeDelete() throws Exception {
        if (id != null) {
            SQLiteDatabase db = getContext().getDb();

            // Selects entries where this account is on both sides, and transfers between this
            // account and any debt account; the same three ids bind the three placeholders.
            String sql = " WHERE (outcomeAccount = incomeAccount AND incomeAccount = ?)"
                    + " OR (incomeAccount  IN (SELECT id FROM account WHERE type = '" + Account.TYPE_DEBT + "') AND outcomeAccount = ?)"
                    + " OR (outcomeAccount IN (SELECT id FROM account WHERE type = '" + Account.TYPE_DEBT + "') AND incomeAccount  = ?)";
            String[] args = new String[]{this.id, this.id, this.id};

            db.execSQL("DELETE FROM `transaction`" + sql, args);
            db.execSQL("DELETE FROM `reminderMarker`" + sql, args);
            db.execSQL("DELETE FROM `reminder` " + sql, args);

            // Where this account was the income side, income becomes zero and the income account
            // and instrument copy the outcome side. Example: a transfer from A to a deleted B
            // becomes an outcome-only entry on A.
            sql = " SET income = 0, incomeInstrument = outcomeInstrument, incomeAccount = outcomeAccount WHERE incomeAccount = ?";
            args = new String[]{this.id};

            db.execSQL("UPDATE `transaction`" + sql, args);
            db.execSQL("UPDATE `reminderMarker`" + sql, args);
            db.execSQL("UPDATE `reminder`" + sql, args);

            // The mirror case: where this account paid out, the entry becomes an income-only entry
            // on the other account.
            sql = " SET outcome = 0, outcomeInstrument = incomeInstrument, outcomeAccount = incomeAccount WHERE outcomeAccount = ?";
            args = new String[]{this.id};

            db.execSQL("UPDATE `transaction`" + sql, args);
            db.execSQL("UPDATE `reminderMarker`" + sql, args);
            db.execSQL("UPDATE `reminder`" + sql, args);

            // Detaches this account from its plugin connection as well.
            if (pluginConnection != null) {
                PluginConnection.removeFromAccount(db, pluginConnection, id);
            }
        }
    }

    /**
     * Applies the transaction with no save event and no balance cache.
     */
    public static void updateBalance(Transaction transaction, boolean cancel, boolean undo) {
        updateBalance(transaction, cancel, undo, null);
    }

    /**
     * Passes the save event through, with no balance cache.
     */
    public static void updateBalance(Transaction transaction, boolean cancel, boolean undo, SaveEvent event) {
        updateBalance(transaction, cancel, undo, event, null);
    }

    /**
     * Adds income to the income account and subtracts outcome from the outcome account, both signs
     * flipped when cancel is true. With undo, the transaction is reloaded by id and the stored
     * version is applied instead, so an edited in-memory copy reverses what was actually recorded;
     * a failed reload does nothing.
     */
    public static void updateBalance(Transaction transaction, boolean cancel, boolean undo, SaveEvent event, Map<String, BigDecimal> balanceCache) {
        if (undo) {
            try {
                updateBalance(new Transaction(transaction.id), cancel, false, event, balanceCache);
            } catch (Exception ignored) {
            }
        } else {
            Account incomeAccount = Profile.getAccount(transaction.incomeAccount);
            Account outcomeAccount = Profile.getAccount(transaction.outcomeAccount);

            // Nothing happens when neither account is known or neither amount is set; otherwise
            // null amounts are replaced with zero on the transaction object itself.
            if ((incomeAccount != null || outcomeAccount != null) && (transaction.income != null || transaction.outcome != null)) {
                if (transaction.income == null)
                    transaction.income = BigDecimal.ZERO;
                if (transaction.outcome == null)
                    transaction.outcome = BigDecimal.ZERO;
                Instrument incomeInstrument = incomeAccount != null ? incomeAccount.getInstrument() : null;
                Instrument outcomeInstrument = outcomeAccount != null ? outcomeAccount.getInstrument() : null;

                if (incomeInstrument != null || outcomeInstrument != null) {
                    // A missing or debt-side instrument borrows the other side's, so an amount
                    // recorded against a debt account is read in the real account's currency
                    // before converting.
                    if (incomeInstrument == null || incomeAccount.hasType(Account.TYPE_DEBT))
                        incomeInstrument = outcomeInstrument;
                    if (outcomeInstrument == null || outcomeAccount.hasType(Account.TYPE_DEBT))
                        outcomeInstrument = incomeInstrument;

                    // Converts the income amount from its instrument into the account's
                    // instrument, so the balance delta is in the account's own currency.
                    if (incomeAccount != null && incomeInstrument != null && transaction.income.signum() != 0) {
                        BigDecimal sum = incomeInstrument.convert(transaction.income, incomeAccount.instrument);
                        if (cancel) {
                            sum = sum.negate();
                        }
                        if (balanceCache != null) {
                            updateBalanceCache(balanceCache, incomeAccount.id, sum);
                        }
                        incomeAccount.updateBalance(sum);
                    }

                    if (outcomeAccount != null && outcomeInstrument != null && transaction.outcome.signum() != 0) {
                        BigDecimal sum = outcomeInstrument.convert(transaction.outcome, outcomeAccount.instrument);
                        // Outcome lowers the balance normally and raises it back on cancel.
                        if (!cancel) {
                            sum = sum.negate();
                        }
                        if (balanceCache != null) {
                            updateBalanceCache(balanceCache, outcomeAccount.id, sum);
                        }
                        outcomeAccount.updateBalance(sum);
                        // The outcome account is saved first, then the income account if its
                        // amount was non-zero and it is a different account; with no outcome
                        // change, the income account is saved alone.
                        outcomeAccount.save(event);

                        if (transaction.income.signum() != 0 && incomeAccount != null && !incomeAccount.id.equals(outcomeAccount.id)) {
                            incomeAccount.save(event);
                        }
                    } else if (transaction.income.signum() != 0 && incomeAccount != null)
                        incomeAccount.save(event);
                }
            }
        }
    }

    /**
     * Tracks a running balance per account id, seeded at first touch with the account's balance
     * before this change, or zero for an unknown id. Example: balance 50 and change -20 store 30,
     * and a later -5 stores 25.
     */
    public static void updateBalanceCache(Map<String, BigDecimal> balanceCache, String account, BigDecimal change) {
        BigDecimal sum = balanceCache.get(account);
        if (sum == null) {
            Account a = Profile.getAccount(account);
            if (a != null) {
                sum = a.getBalance();
            } else {
                sum = BigDecimal.ZERO;
            }
        }
        balanceCache.put(account, sum.add(change));
    }

    /**
     * Deposit accounts always count as savings; other types only when savings is explicitly true.
     */
    public boolean isSavings() {
        return hasType(TYPE_DEPOSIT) || savings != null && savings;
    }
}
