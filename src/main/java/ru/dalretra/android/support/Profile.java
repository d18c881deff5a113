package ru.dalretra.android.support;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.util.LongSparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.SMS;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.User;

/**
 * The signed-in user and the data read from the database on every screen: users, accounts, tags
 * and instruments. The maps are replaced as a whole on every change, so a reader can iterate the
 * map it got without locking. Saves posted on the event bus are merged in, and each changed class
 * is announced with a DalreTra.Event carrying its EVENT_CODE.
 */
public class Profile {
    private static final String DEFAULT_ACCOUNT_KEY = "defaultAccountId";
    private static final String USER_COMPANIES_KEY = "userCompanies";
    private static final String LAST_UNRECOGNIZED_SMS_PARSING_DATE_KEY = "lastUnrecognizedSmsParsingDate";
    /**
     * Spellings in bank messages that name a currency, after its short title (the same mapping
     * Instrument.findAllWithId reads them back with).
     */
    private static final String[][] INSTRUMENT_ALIASES = {
            {"eur", "евро", "євро"},
            {"usd", "дол", "долл"},
            {"rub", "руб", "rur", "р", Character.toString(Instrument.RUB_SYMBOL)},
            {"pln", "plz"},
            {"kzt", "т", "\u20B8"},
            {"uah", "\u20B4"},
            {"try", "trl"}};

    public static Map<String, Account> accounts;
    public static Map<String, Tag> tags;

    private static User sUser;
    private static Map<Long, User> sUsers;
    private static Map<Long, Instrument> sInstruments;
    private static HashSet<String> sInstrumentWords;
    private static HashMap<String, HashSet<Long>> sPhones;
    private static ArrayList<SMS> sLastUnrecognizedSms;
    private static final Object sSmsLock = new Object();

    static {
        DalreTra.getEventBus().register(new Profile());
    }

    private Profile() {
    }

    public static synchronized void load() {
        if (accounts == null)
            reload();
    }

    /**
     * Reads everything again. The current user is the one the session was opened for: by id after
     * a Google sign-in, by login otherwise; without a session there is none.
     */
    public static synchronized void reload() {
        Map<Long, Instrument> instruments = new LinkedHashMap<>();
        for (Instrument instrument : loadAll(Instrument.class, null))
            instruments.put(instrument.lid, instrument);
        sInstruments = instruments;

        Long userId = OAuthUtils.getUserId();
        String login = OAuthUtils.getUserLogin();
        Map<Long, User> users = new LinkedHashMap<>();
        User user = null;
        for (User u : loadAll(User.class, null)) {
            users.put(u.lid, u);
            if (userId != null ? userId.equals(u.lid) : login != null && login.equalsIgnoreCase(u.login))
                user = u;
        }
        sUsers = users;
        sUser = user;

        Map<String, Account> accountMap = new LinkedHashMap<>();
        for (Account account : loadAll(Account.class, "title COLLATE NOCASE ASC"))
            accountMap.put(account.id, account);
        accounts = accountMap;

        Map<String, Tag> tagMap = loadTags();
        if (user != null && !tagMap.containsKey(getCorrectionTagId())) {
            // Every device derives the same id, so the tag is created once per family.
            Tag tag = new Tag();
            tag.id = getCorrectionTagId();
            tag.title = ZenUtils.getString(R.string.tag_correctionComment);
            tag.showIncome = false;
            tag.showOutcome = false;
            tag.setInserted();
            try {
                tag.saveNow();
                // A tag the user deleted stays deleted and is not inserted again.
                if (tag.isInserted())
                    tagMap.put(tag.id, tag);
            } catch (Exception ex) {
                DalreTra.reportException(ex);
            }
        }
        tags = tagMap;

        sInstrumentWords = null;
        sPhones = null;
        Account.clearMostActiveAccounts();
        invalidateLastUnrecognizedSms();
    }

    private static <T extends ObjectTable> ArrayList<T> loadAll(Class<T> c, String sortBy) {
        try {
            return ObjectTable.loadAll(c, sortBy, null);
        } catch (Exception ex) {
            DalreTra.reportException(ex);
            return new ArrayList<>();
        }
    }

    private static Map<String, Tag> loadTags() {
        Map<String, Tag> tagMap = new LinkedHashMap<>();
        for (Tag tag : loadAll(Tag.class, null))
            tagMap.put(tag.id, tag);
        return tagMap;
    }

    /**
     * Merges saved accounts into the cache and reads the tags again (deleting a tag also deletes
     * its children in the database), then tells the lists which classes changed.
     */
    public void onEvent(ObjectTable.SaveEvent event) {
        boolean accountsChanged = event.hasObjects(Account.class);
        boolean tagsChanged = event.hasObjects(Tag.class);
        boolean usersChanged = event.hasObjects(User.class);
        synchronized (Profile.class) {
            if (accountsChanged && accounts != null) {
                Map<String, Account> accountMap = new LinkedHashMap<>(accounts);
                for (ObjectTable object : getObjects(event.inserted, Account.class))
                    putAccount(accountMap, (Account) object);
                for (ObjectTable object : getObjects(event.updated, Account.class))
                    putAccount(accountMap, (Account) object);
                for (ObjectTable object : getObjects(event.deleted, Account.class))
                    accountMap.remove(object.id);
                accounts = accountMap;
            }
            if (tagsChanged && tags != null)
                tags = loadTags();
            if (usersChanged && sUsers != null) {
                for (ObjectTable object : getObjects(event.inserted, User.class))
                    putUser((User) object);
                for (ObjectTable object : getObjects(event.updated, User.class))
                    putUser((User) object);
                Map<Long, User> users = new LinkedHashMap<>(sUsers);
                for (ObjectTable object : getObjects(event.deleted, User.class))
                    users.remove(object.lid);
                sUsers = users;
            }
        }
        if (accountsChanged) {
            Account.clearMostActiveAccounts();
            DalreTra.getEventBus().post(new DalreTra.Event(Account.EVENT_CODE));
        }
        if (tagsChanged)
            DalreTra.getEventBus().post(new DalreTra.Event(Tag.EVENT_CODE));
        if (usersChanged)
            DalreTra.getEventBus().post(new DalreTra.Event(User.EVENT_CODE));
        if (event.hasObjects(Merchant.class))
            DalreTra.getEventBus().post(new DalreTra.Event(Merchant.EVENT_CODE));
    }

    private static ArrayList<ObjectTable> getObjects(HashMap<Class, ArrayList<ObjectTable>> objects, Class c) {
        ArrayList<ObjectTable> result = objects != null ? objects.get(c) : null;
        return result != null ? result : new ArrayList<ObjectTable>();
    }

    private static void putAccount(Map<String, Account> accountMap, Account account) {
        Account cached = accountMap.get(account.id);
        if (cached == null)
            accountMap.put(account.id, account);
        else if (cached != account)
            cached.merge(account);
    }

    private static void putUser(User user) {
        Map<Long, User> users = new LinkedHashMap<>(sUsers);
        users.put(user.lid, user);
        sUsers = users;
        if (sUser != null && sUser.lid.equals(user.lid))
            sUser = user;
    }

    public static User getUser() {
        return sUser;
    }

    public static void setUser(User user) {
        sUser = user;
        if (sUsers != null)
            putUser(user);
    }

    public static Map<Long, User> getUsers() {
        return sUsers;
    }

    /**
     * The owner of the data: a user with shared access works on the data of the parent user.
     * Throws when nobody is signed in.
     */
    public static Long getUserId() {
        User user = getUser();
        return user.parent != null ? user.parent : user.lid;
    }

    /**
     * The signed-in user himself, as named in the role of accounts and challenges.
     */
    public static Long getRoleId() {
        User user = getUser();
        return user != null ? user.lid : null;
    }

    /**
     * True while the signed-in user's paid period (trial included) lasts. paidTill is read only
     * from its encrypted copy.
     */
    public static boolean isPaid() {
        User user = getUser();
        return user != null && user.paidTill != null && user.paidTill > ZenDate.getUnixTimestamp();
    }

    public static Map<String, Account> getAccounts() {
        return accounts;
    }

    public static Account getAccount(String id) {
        Map<String, Account> accountMap = accounts;
        return accountMap != null ? accountMap.get(id) : null;
    }

    public static Tag getTag(String id) {
        Map<String, Tag> tagMap = tags;
        return tagMap != null ? tagMap.get(id) : null;
    }

    public static Instrument getInstrument(Long id) {
        Map<Long, Instrument> instruments = sInstruments;
        return instruments != null ? instruments.get(id) : null;
    }

    public static Instrument getInstrument(long id) {
        return getInstrument(Long.valueOf(id));
    }

    public static Instrument getInstrumentByShortTitle(String shortTitle) {
        Map<Long, Instrument> instruments = sInstruments;
        if (instruments != null)
            for (Instrument instrument : instruments.values())
                if (shortTitle.equalsIgnoreCase(instrument.shortTitle))
                    return instrument;
        return null;
    }

    /**
     * Lower-cased short titles and symbols of the known instruments, with the other spellings of
     * them that bank messages use.
     */
    public static HashSet<String> getInstrumentWords() {
        // Not locked: the SMS scan asks for it while holding its own lock, and building it twice
        // gives the same set.
        HashSet<String> words = sInstrumentWords;
        if (words == null) {
            words = new HashSet<>();
            Map<Long, Instrument> instruments = sInstruments;
            if (instruments != null)
                for (Instrument instrument : instruments.values()) {
                    addWord(words, instrument.shortTitle);
                    addWord(words, instrument.symbol);
                    addWord(words, instrument.getSymbol());
                    for (String[] aliases : INSTRUMENT_ALIASES)
                        if (aliases[0].equalsIgnoreCase(instrument.shortTitle))
                            for (int i = 1; i < aliases.length; i++)
                                words.add(aliases[i]);
                }
            sInstrumentWords = words;
        }
        return words;
    }

    private static void addWord(HashSet<String> words, String word) {
        if (word != null && word.trim().length() > 0)
            words.add(word.trim().toLowerCase());
    }

    /**
     * Sender phone (trimmed, lower-cased, as SMS keeps it) to the companies it belongs to.
     */
    public static HashMap<String, HashSet<Long>> getPhones() {
        HashMap<String, HashSet<Long>> phones = sPhones;
        if (phones == null) {
            phones = new HashMap<>();
            Cursor c = null;
            try {
                c = WorkWithDataBase.getDb().rawQuery("SELECT number, company FROM `phone`", null);
                while (c.moveToNext()) {
                    String number = c.getString(0);
                    if (number == null || c.isNull(1))
                        continue;
                    number = number.trim().toLowerCase();
                    HashSet<Long> companies = phones.get(number);
                    if (companies == null) {
                        companies = new HashSet<>();
                        phones.put(number, companies);
                    }
                    companies.add(c.getLong(1));
                }
            } catch (Exception ex) {
                DalreTra.reportException(ex);
            } finally {
                if (c != null)
                    c.close();
            }
            sPhones = phones;
        }
        return phones;
    }

    /**
     * The accounts the signed-in user works with: his own and those without a role.
     */
    private static ArrayList<Account> getUserAccounts() {
        ArrayList<Account> result = new ArrayList<>();
        Map<String, Account> accountMap = accounts;
        Long roleId = getRoleId();
        if (accountMap != null)
            for (Account account : accountMap.values())
                if (account.role == null || account.role.equals(roleId))
                    result.add(account);
        return result;
    }

    public static List<String> getUserAccountsIdsList() {
        ArrayList<String> ids = new ArrayList<>();
        for (Account account : getUserAccounts())
            ids.add(account.id);
        return ids;
    }

    /**
     * The user's account ids as an SQL list to put after IN, or null when he has none.
     */
    public static String getUserAccountsString() {
        List<String> ids = getUserAccountsIdsList();
        return ids.size() > 0 ? getSqlList(ids) : null;
    }

    /**
     * Every account id of the profile as an SQL list to put after IN; "()" when there are none.
     */
    public static String getAccountsString() {
        load();
        return getSqlList(accounts.keySet());
    }

    /**
     * The accounts counted in the balance, which the dashboard shows by default.
     */
    public static Set<String> getUserDefaultAccountsSet() {
        HashSet<String> ids = new HashSet<>();
        for (Account account : getUserAccounts())
            if (account.isInBalance())
                ids.add(account.id);
        return ids;
    }

    public static String getUserDefaultAccountsString() {
        return getSqlList(getUserDefaultAccountsSet());
    }

    public static Set<String> getSavingsAccounts() {
        HashSet<String> ids = new HashSet<>();
        for (Account account : getUserAccounts())
            if (account.isSavings())
                ids.add(account.id);
        return ids;
    }

    private static String getSqlList(Collection<String> ids) {
        StringBuilder builder = new StringBuilder("(");
        for (String id : ids) {
            if (builder.length() > 1)
                builder.append(", ");
            builder.append(DatabaseUtils.sqlEscapeString(id));
        }
        return builder.append(")").toString();
    }

    public static String getDebtAccountId() {
        for (Account account : getUserAccounts())
            if (account.isDebt())
                return account.id;
        return null;
    }

    /**
     * The account the user starred in the transaction form, while it exists and is not archived.
     */
    public static String getDefaultAccountId() {
        String id = DalreTra.getSettings().getString(DEFAULT_ACCOUNT_KEY, null);
        Account account = id != null ? getAccount(id) : null;
        return account != null && !account.isArchived() ? id : null;
    }

    public static void setDefaultAccountId(String id) {
        DalreTra.getSettings().edit().putString(DEFAULT_ACCOUNT_KEY, id).apply();
    }

    /**
     * Balance corrections carry one tag per family, whose id is derived from the owner's id.
     */
    public static String getCorrectionTagId() {
        return UUID.nameUUIDFromBytes(("correction:" + getUserId()).getBytes()).toString();
    }

    /**
     * Reads the tags again, so the editor shows categories changed since the last load.
     */
    public static void updateTagDynamics(Callback callback) {
        Map<String, Tag> tagMap = loadTags();
        synchronized (Profile.class) {
            tags = tagMap;
        }
        if (callback != null)
            callback.onCompleted();
    }

    /**
     * Plugin accounts of a bank connection, without the ones the user chose to skip.
     */
    public static List<Account> getPluginAccounts(String pluginConnection, List<Account> skipped) {
        ArrayList<Account> result = new ArrayList<>();
        for (Account account : getUserAccounts())
            if (pluginConnection.equals(account.pluginConnection) && !isSkippedAccount(account.id, skipped))
                result.add(account);
        return result;
    }

    public static boolean isSkippedAccount(String id, List<Account> skipped) {
        if (skipped != null)
            for (Account account : skipped)
                if (account.id.equals(id))
                    return true;
        return false;
    }

    public static BigDecimal getBalance() {
        User user = getUser();
        return user != null ? user.getBalance() : BigDecimal.ZERO;
    }

    public static BigDecimal getAvailable() {
        User user = getUser();
        return user != null ? user.getAvailableMoney() : BigDecimal.ZERO;
    }

    /**
     * The positive balances counted in the balance, in the user's currency.
     */
    public static BigDecimal getHave() {
        BigDecimal have = BigDecimal.ZERO;
        User user = getUser();
        if (user != null)
            for (Account account : getUserAccounts())
                if (account.isInBalance()) {
                    BigDecimal balance = account.getBalance(user.currency);
                    if (balance.signum() > 0)
                        have = have.add(balance);
                }
        return have;
    }

    /**
     * Banks found in the user's messages, kept as company ids. Each call gives a new array, which
     * the caller may change.
     */
    public static LongSparseArray<Company> getUserCompanies() {
        LongSparseArray<Company> companies = new LongSparseArray<>();
        String ids = DalreTra.getSettings().getString(USER_COMPANIES_KEY, "");
        for (String id : ids.split(",")) {
            if (id.length() == 0)
                continue;
            try {
                companies.put(Long.valueOf(id), new Company(Long.valueOf(id)));
            } catch (Exception ex) {
                DalreTra.reportException(ex);
            }
        }
        return companies;
    }

    public static void setUserCompanies(ArrayList<Company> companies) {
        StringBuilder ids = new StringBuilder();
        for (Company company : companies) {
            if (ids.length() > 0)
                ids.append(",");
            ids.append(company.lid);
        }
        DalreTra.getSettings().edit().putString(USER_COMPANIES_KEY, ids.toString()).apply();
    }

    /**
     * Bank messages received since the last parsing date that have no operation yet. The result
     * is kept until the date changes or the list is invalidated.
     */
    public static ArrayList<SMS> getLastUnrecognizedSms() {
        synchronized (sSmsLock) {
            if (sLastUnrecognizedSms == null)
                sLastUnrecognizedSms = SMS.getLastUnrecognized(getLastUnrecognizedSmsParsingDate());
            return sLastUnrecognizedSms;
        }
    }

    /**
     * Starts at the first time it is asked for, so only messages from then on count.
     */
    private static Date getLastUnrecognizedSmsParsingDate() {
        long time = DalreTra.getSettings().getLong(LAST_UNRECOGNIZED_SMS_PARSING_DATE_KEY, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
            DalreTra.getSettings().edit().putLong(LAST_UNRECOGNIZED_SMS_PARSING_DATE_KEY, time).apply();
        }
        return new Date(time);
    }

    public static void setLastUnrecognizedSmsParsingDate(Date date) {
        synchronized (sSmsLock) {
            DalreTra.getSettings().edit().putLong(LAST_UNRECOGNIZED_SMS_PARSING_DATE_KEY, date.getTime()).apply();
            sLastUnrecognizedSms = null;
        }
    }

    public static void invalidateLastUnrecognizedSms() {
        synchronized (sSmsLock) {
            sLastUnrecognizedSms = null;
        }
    }
}
