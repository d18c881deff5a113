/*
 * Matches accounts reported by a bank plugin's JavaScript against the user's existing accounts,
 * and keeps per-run state about which bank accounts are matched, added or skipped. parseAccount
 * reads a script value or an id string into an AccountData. It then runs findAccounts to look for
 * a match by syncID or to collect candidates, and asks the user through the interactor when
 * nothing matches. Results are cached in the instance maps, so a bank id is parsed and matched
 * once per AccountParser. Later lookups return the same AccountData object. Instrument lookups are
 * cached by name in mInstruments.
 */
package ru.dalretra.android.zenplugin;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import ru.dalretra.android.fragments.PluginAccountsDialogFragment;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.User;

/**
 * Per-run state for plugin accounts. mAccounts is keyed by the bank account id, mAccountsAdded by
 * the matched DalreTra account id, and mAccountsSkipped by whichever id was skipped; entries
 * passed to the constructor are keyed by their own id.
 */
public class AccountParser {
    private final HashMap<String, AccountData> mAccounts = new HashMap<>();
    private final HashMap<String, AccountData> mAccountsAdded = new HashMap<>();
    private final HashMap<String, Account> mAccountsSkipped = new HashMap<>();
    /**
     * Caches only successful instrument lookups by name, so a name that isn't found is queried
     * again on each call.
     */
    private final HashMap<String, Instrument> mInstruments = new HashMap<>();
    private final ZPManifest mManifest;
    private final ZPInteractor mInteractor;

    public AccountParser(ZPManifest manifest, ZPInteractor interactor, @Nullable ArrayList<Account> skippedAccounts) {
        mManifest = manifest;
        mInteractor = interactor;

        // A null list leaves the skipped map empty, so every bank account goes through matching.
        if (skippedAccounts != null) {
            for (Account acc : skippedAccounts) {
                mAccountsSkipped.put(acc.id, acc);
            }
        }
    }

    // Parse the account from javascript return value and find the DalreTra account to merge with (or request it from user)
    @NonNull
    AccountData parseAccount(@NonNull JSValue value) throws Exception {
        // The value is always parsed first, so a malformed repeat still throws even when its id is
        // already cached.
        AccountData account = parseAccountData(value);
        AccountData _account = mAccounts.get(account.id);

        // A bank id seen before returns the cached object and discards the fresh parse, so
        // matching and user prompts happen at most once per id.
        if (_account != null) {
            account = _account;
        } else {
            if (account.company == null) {
                account.company = mManifest.company;
            }
            mAccounts.put(account.id, account);

            // A bank id already in the skipped map is stored but left unmatched, with
            // account.account null and no prompt.
            if (!mAccountsSkipped.containsKey(account.id)) {
                findAccounts(account);

                // The DalreTra account found was itself skipped earlier: its skip entry is moved
                // to this bank id as a copy, and the match is dropped.
                if (account.account != null && mAccountsSkipped.containsKey(account.account.id)) {
                    mAccountsSkipped.remove(account.account.id);
                    mAccountsSkipped.put(account.id, new Account(account.account));
                    account.account = null;
                } else {
                    if (account.account == null) {
                        // parseAccount checks account.account right after this returns, so the
                        // listener's choice decides whether the entry is added or skipped.
                        requestAccountFromUser(account);
                    }

                    if (account.account != null) {
                        mAccountsAdded.put(account.account.id, account);
                    } else {
                        mAccountsSkipped.put(account.id, account);
                    }
                }
            }
        }

        return account;
    }

    @NonNull
    public AccountData parseAccount(@NonNull String accountId) {
        // The cache key is the raw id, while parsing uses its lower-cased form, so "CCARD" and
        // "ccard" become separate entries.
        AccountData _account = mAccounts.get(accountId);
        AccountData account;
        if (_account != null) {
            account = _account;
        } else {
            account = parseAccountData(accountId);
            mAccounts.put(accountId, account);
            // Cash and debt accounts lose any syncID from the id string, so findAccounts matches
            // them by type and filters only.
            if ("cash".equals(account.type) || "debt".equals(account.type)) {
                account.syncID = null;
            }
            // Matching runs only for a recognised type, and a plain "cash" with no instrument is
            // left unmatched. For example, "cash" alone skips findAccounts, but "cash#x" runs it
            // if instrument "x" is found.
            if (account.type != null && (account.instrument != null || !"cash".equals(account.type))) {
                findAccounts(account);
            }
        }
        return account;
    }

    HashMap<String, String> getAccountsMapping() {
        HashMap<String, String> mapping = new HashMap<>();

        // Maps DalreTra account id to bank id, for matched accounts only.
        for (String bankId : mAccounts.keySet()) {
            AccountData data = mAccounts.get(bankId);
            // Unmatched bank accounts are left out. If two bank ids matched the same DalreTra
            // account, only one of them survives under that key.
            if (data.account != null) {
                mapping.put(data.account.id, bankId);
            }
        }

        return mapping;
    }

    public void requestAccountFromUser(final AccountData data) throws Exception {
        // Builds a proposed new account from the bank data with defaults filled in, so the dialog
        // never sees a null company, currency or balance.
        Account account = new Account(data);
        User user = Profile.getUser();
        assert (user != null);
        // A null id marks this as a proposal, not an existing account.
        account.id = null;
        account.user = Profile.getUserId();
        if (account.company == null)
            account.company = mManifest.company;
        if (account.instrument == null)
            account.instrument = user.currency;
        if (account.startBalance == null)
            account.startBalance = BigDecimal.ZERO;
        if (account.balance == null)
            account.balance = BigDecimal.ZERO;

        // Each listener callback sets data.account. Adding marks the new account inserted, linking
        // clears the existing account's state, and skipping leaves it null.
        String error = mInteractor.handleAccount(account, new PluginAccountsDialogFragment.OnDialogResponseListener() {
            @Override
            public void onAddAccount(Account account) {
                data.account = account;
                data.account.setInserted();
            }

            @Override
            public void onLinkAccount(Account account) {
                data.account = account;
                data.account.clearState();
            }

            @Override
            public void onSkipAccount() {
                data.account = null;
            }
        });
        // A non-null error string from the interactor is turned into an exception for the caller
        // of parseAccount.
        if (error != null)
            throw new Exception(error);
    }

    public void findAccounts(AccountData account) {
        HashSet<String> accounts = new HashSet<>();
        // ccard and checking are treated as one type. For example, a bank "ccard" and a user
        // "checking" both normalise to "checking" and count as compatible.
        String type = account.type == null ? null: "ccard".equals(account.type) ? "checking": account.type;
        Account archived = null;
        for (Account acc: getUserAccounts()) {
            // Company and instrument filter only when set on the bank side; a null field accepts
            // any user account.
            if (account.company != null && !account.company.equals(acc.company) ||
                account.instrument != null && !account.instrument.equals(acc.instrument))
                continue;
            if (account.syncID != null && acc.syncID != null) {
                // When both sides carry syncIDs, user debt and cash accounts are excluded
                // outright, even as type candidates.
                if (acc.hasType("debt") || acc.hasType("cash"))
                    continue;
                for (String syncId: acc.syncID) {
                    if (account.syncID.contains(syncId)) {
                        // A shared syncID on a non-archived account wins at once and leaves
                        // account.accounts untouched. An archived hit is kept only if it is the
                        // first one, and the search goes on for a non-archived one.
                        if (acc.archive == null || !acc.archive) {
                            account.account = acc;
                            return;
                        } else if (archived == null) {
                            archived = acc;
                            break;
                        }
                    }
                }
            }
            String s = acc.type == null ? null: "ccard".equals(acc.type) ? "checking": acc.type;
            if (type == null || type.equals(s)) {
                // User accounts already claimed by another bank account this run are not offered
                // again as candidates.
                if (!mAccountsAdded.containsKey(acc.id))
                    accounts.add(acc.id);
            }
        }
        // An archived syncID match takes precedence over the candidate set, which is then not
        // assigned.
        if (archived != null) {
            account.account = archived;
        } else {
            account.accounts = accounts;
        }
    }

    public Collection<Account> getUserAccounts() {
        return Profile.getAccounts().values();
    }

    // Read the account from javascript object
    @NonNull
    public AccountData parseAccountData(JSValue value) throws Exception {
        AccountData account;
        // A null value yields an empty AccountData without validation.
        if (value == null) {
            account = new AccountData();
        } else {
            JSObject json;
            if (value instanceof JSObject) {
                json = (JSObject) value;
            } else {
                // Non-object values are converted to an object, so their fields can be read the
                // same way.
                json = value.toObject();
            }
            String accountId = ZPCast.jsonGet(String.class, json, "id");
            if (accountId == null || accountId.length() == 0)
                throw new Exception("[AID] Account should have id");
            account = new AccountData();
            account.id = accountId;
            account.title = ZPCast.jsonGet(String.class, json, "title");
            account.type = ZPCast.jsonGet(String.class, json, "type");
            account.balance = ZPCast.jsonGet(BigDecimal.class, json, "balance");
            account.startBalance = ZPCast.jsonGet(BigDecimal.class, json, "startBalance");
            account.creditLimit = ZPCast.jsonGet(BigDecimal.class, json, "creditLimit");

            // The bracketed prefixes tag each validation failure: id, title, type, syncID and
            // deposit or loan data.
            if (account.title == null || account.title.length() == 0)
                throw new Exception("[ATI] Account " + accountId + " should have title");
            // Aliases are mapped first, "card" to "ccard" and "credit" to "loan", and any other
            // non-empty type outside the four accepted ones is rejected.
            if ("card".equals(account.type))
                account.type = "ccard";
            else if ("credit".equals(account.type))
                account.type = "loan";
            else if (account.type != null && account.type.length() > 0 &&
                    !"ccard".equals(account.type) &&
                    !"loan".equals(account.type) &&
                    !"checking".equals(account.type) &&
                    !"deposit".equals(account.type))
                throw new Exception("[ATY] Account " + accountId + " should have type 'card', 'checking', 'loan' or 'deposit'");
            // A missing or empty type defaults to "ccard" after validation, so it never fails the
            // type check.
            if (account.type == null || account.type.length() == 0)
                account.type = "ccard";
            try {
                account.syncID = parseSyncId(json);
            } catch (Exception e) {
                throw new Exception("[ASY] Wrong syncID in account " + accountId + ". It should be string or string array");
            }
            if (account.syncID == null || account.syncID.size() == 0)
                throw new Exception("[ASY] Account " + accountId + " should have syncID");

            Company company = parseAccountCompany(json);
            Instrument instrument = parseInstrument(json, "instrument");
            // Only the local ids (lid) of the company and instrument are kept. An unknown company
            // or instrument name silently becomes null, not an error.
            account.company = company != null ? company.lid: null;
            account.instrument = instrument != null ? instrument.lid: null;
            // Loans and deposits need full term data: a rate, start date, capitalization flag, a
            // non-zero end offset with its interval, and a payoff step. A positive payoffStep
            // needs a payoffInterval, and a zero or negative one must have none.
            if ("loan".equals(account.type) || "deposit".equals(account.type)) {
                // The start date is passed through ZenDate.getDayWithOffset with a zero offset
                // before it is stored.
                account.startDate = ZenDate.getDayWithOffset(ZPCast.jsonGet(Date.class, json, "startDate"), 0, true);
                account.capitalization = ZPCast.jsonGet(Boolean.class, json, "capitalization");
                account.endDateOffset = ZPCast.jsonGet(Integer.class, json, "endDateOffset");
                account.endDateOffsetInterval = ZenDate.getInterval(ZPCast.jsonGet(String.class, json, "endDateOffsetInterval"));
                account.payoffStep = ZPCast.jsonGet(Integer.class, json, "payoffStep");
                account.payoffInterval = ZenDate.getInterval(ZPCast.jsonGet(String.class, json, "payoffInterval"));
                account.percent = ZPCast.jsonGet(Float.class, json, "percent");
                if (account.percent == null || account.startDate == null || account.capitalization == null ||
                        account.endDateOffset == null || account.endDateOffset == 0 ||
                        account.endDateOffsetInterval == null ||
                        account.payoffStep == null ||
                        (account.payoffStep > 0 && account.payoffInterval == null) ||
                        (account.payoffStep <= 0 && account.payoffInterval != null))
                    throw new Exception("[ADE] Wrong account " + accountId + " deposit or loan parameters");
            }
        }
        return account;
    }

    @Nullable
    Set<String> parseSyncId(JSObject json) throws Exception {
        Set<String> syncID = null;
        // A missing or empty syncID returns null, and parseAccountData treats that as an error.
        if (!ZPCast.isEmpty(json, "syncID")) {
            JSValue val = json.property("syncID");
            // The LinkedHashSet keeps the order given and drops duplicates; for example, ["1234",
            // "1234"] gives {"1234"}.
            Set<String> set = new LinkedHashSet<>();
            if (val.isString()) {
                String s = ZenUtils.collapseWhitespaces(val.toString());
                if (s != null && s.length() > 0)
                    set.add(s);
            } else if (val.isArray()) {
                JSBaseArray<JSValue> arr = val.toJSArray();
                for (JSValue item: arr) {
                    String s = ZenUtils.collapseWhitespaces(item.toString());
                    if (s != null && s.length() > 0)
                        set.add(s);
                }
            } else {
                throw new Exception("Wrong syncID object");
            }
            // If every entry collapses to empty, the result is null, not an empty set.
            syncID = set.size() > 0 ? set: null;
        }
        return syncID;
    }

    @Nullable
    public Instrument parseInstrument(JSObject json, String name) {
        if (ZPCast.isEmpty(json, name))
            return null;
        String instrument = ZenUtils.collapseWhitespaces(ZPCast.jsonGet(String.class, json, name));
        return findInstrument(instrument);
    }

    @Nullable
    public Instrument findInstrument(@Nullable String name) {
        if (name == null)
            return null;
        Instrument instrument = mInstruments.get(name);
        if (instrument == null) {
            instrument = Instrument.findFirstWithId(name);
            if (instrument != null) {
                mInstruments.put(name, instrument);
            }
        }
        return instrument;
    }

    @Nullable
    public Company parseAccountCompany(JSObject json) {
        if (ZPCast.isEmpty(json, "company"))
            return null;
        // A numeric company is looked up by id, with a null value becoming 0. Anything else is
        // looked up by title through a bound parameter.
        if (json.property("company").isNumber())
            return ObjectTable.findFirstWithPredicate(Company.class,
                    "id = " + String.valueOf(ZenUtils.notNull(ZPCast.jsonGet(Integer.class, json, "company"), Integer.valueOf(0))));
        else
            return ObjectTable.findFirstWithPredicate(Company.class,
                    "title = ?", new String[]{ZPCast.jsonGet(String.class, json, "company")});
    }

    public AccountData parseAccountData(String accountId) {
        // Parses ids of the form type#instrument#syncID after lower-casing. For example,
        // "ccard#abc#77" gives type "ccard", instrument "abc" and syncID "77". "ccard#abc" gives
        // no syncID, and "ccard" gives only the type.
        String s = accountId.toLowerCase();
        String instrument = null;
        String type = null;
        AccountData account = new AccountData();
        int i = s.indexOf("#");
        if (i >= 0) {
            type = s.substring(0, i);
            // A trailing "#" with nothing after it leaves the instrument null.
            if (i + 1 < s.length()) {
                int i1 = s.indexOf("#", i + 1);
                if (i1 >= 0) {
                    instrument = s.substring(i + 1, i1);
                    if (i1 + 1 < s.length()) {
                        account.setSyncId(s.substring(i1 + 1));
                    }
                } else {
                    instrument = s.substring(i + 1);
                }
            }
        } else {
            type = s;
        }

        type = ZenUtils.collapseWhitespaces(type);

        switch (type) {
            case "loan":
            case "ccard":
            case "cash":
            case "checking":
            case "deposit":
            case "emoney":
                account.type = type;
                break;
            // An unrecognised first part becomes the account id instead, and type stays null. That
            // makes parseAccount(String) skip matching for it.
            default:
                account.id = type;
                break;
        }

        // An instrument name that isn't found leaves account.instrument null, so matching then
        // accepts any instrument.
        Instrument lastInstrument = findInstrument(instrument);
        if (lastInstrument != null) {
            account.instrument = lastInstrument.lid;
        }

        return account;
    }

    @Nullable
    public Instrument getInstrument(Long lid) {
        return Profile.getInstrument(lid);
    }

    HashMap<String, AccountData> getAddedAccounts() {
        // Returns the live map, so changes by the caller affect later candidate filtering in
        // findAccounts.
        return mAccountsAdded;
    }

    AccountData getAddedAccount(String accountId) {
        return mAccountsAdded.get(accountId);
    }

    public void putAccount(String accountId, AccountData account) {
        mAccounts.put(accountId, account);
    }

    public void putAddedAccount(String accountId, AccountData account) {
        mAccountsAdded.put(accountId, account);
    }

    public boolean isSkipped(String accountId) {
        // Checks for a non-null stored value, not just the key.
        return mAccountsSkipped.get(accountId) != null;
    }

    void putSkipped(String accountId, Account account) {
        mAccountsSkipped.put(accountId, account);
    }

    public HashMap<String, Account> getSkippedAccounts() {
        // Returns the live map, not a copy.
        return mAccountsSkipped;
    }

    boolean hasAddedAccounts() {
        return mAccountsAdded.size() > 0;
    }

    /**
     * Bank-side account data. account is the matched DalreTra account, or null. accounts holds
     * candidate DalreTra ids when no match was found.
     */
    public static class AccountData extends Account {
        /**
         * accounts is replaced by findAccounts with the candidate ids when no match is found.
         * account holds the chosen DalreTra account, or null while unmatched or skipped.
         */
        Date date;
        Set<String> accounts = new HashSet<>();
        Account account;

        public AccountData() {
        }

        public AccountData(Account account) {
            // Creates data already matched to the given account, with every inherited field left
            // at its default.
            this.account = account;
        }
    }
}
