/*
 * Turns bank SMS messages into finance transactions and runs batch parsing of the device inbox.
 * The static path starts with parseData, which looks up the sender with getCompany, matches the
 * text with getFormat, extracts fields with getData and picks an account with getAccount.
 * getTransactions then either reuses a transaction already matched by bankID or builds a new one,
 * and createCorrection may add a balance correction before it. The instance methods walk an inbox
 * cursor on the parser handler thread and attach each parsed SMS to the shared mContext. When an
 * account cannot be chosen, the walk pauses for a dialog and resumes afterwards; at the end it
 * saves, updates account balances from mBalanceCache and mTransactionsSum, and reports progress
 * through OnStateChangedListener.
 */
package ru.dalretra.android.sms;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.widget.ListView;
import android.widget.TextSwitcher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.SmsFragment;
import ru.dalretra.android.fragments.SmsParsingFragment;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.LocationUtils;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.SMS;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.widget.TextView;

public class SMSParser {

    /**
     * Callbacks for a batch run. onStart is called on the thread that walks the cursor.
     * onProgressChanged is posted to the main thread, first with position 0 and the message count,
     * then with a 1-based position per message. onStop comes from onStopParsingFromCursor once
     * saving and any adapter reload finish, and onError comes when saving fails.
     */
    public interface OnStateChangedListener {
        void onStart();

        void onProgressChanged(int position, int count);

        void onStop();

        void onError();
    }

    /**
     * Thrown by parseSum and parseInstrument when a captured group cannot be read as an amount or
     * an instrument; parseData catches it and moves on to the next format row.
     */
    public static class WrongFormatException extends Exception {
    }

    public final Context context;
    public final SMS sms;
    /**
     * Pending-save context that parseSms attaches new transactions to. saveAndStopParsing saves it
     * and swaps in a fresh one, so everything parsed between two saves is written together.
     */
    protected ObjectTable.Context mContext = new ObjectTable.Context();
    /**
     * Account id mapped to the latest available balance reported by SMS in this run.
     * getAccountBalance uses it as the starting balance, and stopParsingFromCursor writes it to
     * the accounts and then empties it.
     */
    protected HashMap<String, BigDecimal> mBalanceCache = new HashMap<>();
    /**
     * Account id mapped to the net amount of non-correction transactions created in this run, with
     * income added and outcome subtracted. It is taken away from the cached balance to derive a
     * start balance or a final correction.
     */
    protected HashMap<String, BigDecimal> mTransactionsSum = new HashMap<>();
    /**
     * Smallest changed timestamp among transactions created in this run, or 0 if none; it is read
     * and written under the lock on this.
     */
    protected long mChanged;
    protected SmsFragment.SmsAdapter mAdapter;
    protected TextSwitcher mParseButton;
    protected ListView mSmsList;
    protected TextView mInfoView;
    /**
     * When true, stopParsingFromCursor rewrites the account start balance instead of booking a
     * correction transaction; accounts-only mode switches it on for every matched SMS.
     */
    protected boolean mStartBalanceCorrection;
    /**
     * In accounts-only mode parseSms only collects available balances and creates no transactions.
     */
    protected boolean mAccountsOnly;

    public Account account;
    /**
     * Lazy caches for getFormat, getCompanyAndSyncID and getAccountAndSyncID. A null result is
     * never kept, so it is computed again on the next call.
     */
    private ContentValues[] _format;
    private HashMap<Company, String> _companies;
    private HashMap<Account, String> _accounts;
    /**
     * A positive value restricts batch parsing to SMS whose first data row belongs to this
     * company; null or a non-positive value means no restriction.
     */
    private Long mCompanyId;
    private OnStateChangedListener mOnStateChangedListener;
    /**
     * Cursor currently being walked, guarded by this. parseSmsFromCursor clears it before pausing
     * for a dialog and stops when another cursor has replaced it.
     */
    protected SmsFragment.SmsCursor mCursor;
    /**
     * Company filter handed to the static parse; an empty set lets checkCompany accept every
     * company.
     */
    protected HashSet<Long> mCompanyIds = new HashSet<>();
    /**
     * syncIDs that already led to an account dialog on this parser, so the user is asked about
     * each unknown syncID only once.
     */
    protected HashSet<String> mSyncIds = new HashSet<>();

    public SMSParser(SMS sms, Context context) {
        this.context = context;
        this.sms = sms;
        this.account = null;
    }

    public void setStartBalanceCorrection(boolean startBalanceCorrection) {
        mStartBalanceCorrection = startBalanceCorrection;
    }

    public SMSParser(SMS sms, Account account, Context context) {
        this(sms, context);
        this.account = account;
    }

    /**
     * Uses an empty company filter, so checkCompany accepts any company.
     */
    public static Transaction[] parse(SMS sms, Account account, Map<String, BigDecimal> balanceCache) throws Exception {
        return parse(sms, account, balanceCache, new HashSet<Long>());
    }

    /**
     * Runs parseData and, when the data passes the company filter, builds transactions and marks
     * the SMS as parsed. Returns null when the SMS is not recognised, is filtered out, or yields
     * no account or no transaction; in those cases the flags and data set by parseData stay on the
     * SMS.
     */
    public static Transaction[] parse(SMS sms, Account account, Map<String, BigDecimal> balanceCache, HashSet<Long> companyIds) throws Exception {
        ContentValues vals = parseData(sms, account);
        Transaction[] items = null;
        if (vals != null && checkCompany(sms, companyIds)) {
            sms.code = vals.getAsString("smsCode");
            items = SMSParser.getTransactions(vals, balanceCache);
            // getTransactions returns either null or a non-empty array, so a last element always
            // exists here. Any correction is added before the main transaction, so the last
            // element is normally the main one.
            if (items != null) {
                if (vals.containsKey("accountBalance")) {
                    sms.accountBalance = new BigDecimal(vals.getAsString("accountBalance"));
                }
                sms.parsed = 1;
                sms.transaction = items[items.length - 1].id;
                // An existing timestamp is kept; only a missing one is filled with the current
                // Unix time.
                if (sms.timestamp == null) {
                    sms.timestamp = ZenDate.getUnixTimestamp();
                }
                Profile.invalidateLastUnrecognizedSms();
            }
        }
        return items;
    }

    /**
     * With a null or empty filter every SMS passes. Otherwise at least one data row must name a
     * company in the set. Example: filter {5} with rows for companies 3 and 5 passes, rows only
     * for 3 fail, and an SMS with no data fails.
     */
    private static boolean checkCompany(SMS sms, HashSet<Long> companyIds) {
        boolean res = true;
        if (companyIds != null && !companyIds.isEmpty()) {
            res = false;
            if (sms.data != null) {
                for (ContentValues data : sms.data) {
                    Long compId = data.getAsLong("company");
                    if (compId != null && companyIds.contains(compId)) {
                        res = true;
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Clears the previous parse results on the SMS so a re-parse does not keep stale data. It then
     * narrows the sender to companies, the text to matching formats and the formats to data rows,
     * setting a flag at each stage. Returns the row that found an account, or null. Rows without
     * an account are still kept in sms.data, together with syncIDs per company and per suggested
     * account, for the account dialog.
     */
    public static ContentValues parseData(SMS sms, Account account) throws Exception {
        sms.parsed = 0;
        sms.status = 0;
        sms.data = null;
        sms.accountBalance = null;
        sms.syncIdByAccount = null;
        sms.syncIdByCompany = null;
        ContentValues vals = null;
        Long[] company_ids = SMSParser.getCompany(sms.sender);
        if (company_ids != null && company_ids.length != 0) {
            sms.setFlag(SMS.FLAG_SENDER_OK);
            ContentValues[] format = SMSParser.getFormat(sms.text, company_ids);
            if (format != null && format.length != 0) {
                sms.setFlag(SMS.FLAG_FORMAT_OK);

                ArrayList<ContentValues> data = null;

                // Set before any extraction, so a sender with at least one matching format counts
                // as a money SMS even if no data row comes out of it.
                sms.setFlag(SMS.FLAG_FORMAT_MONEY);
                for (ContentValues format_row : format) {

                    // With an explicit account, only formats of that account's company are tried.
                    if ((account == null) || (format_row.getAsLong("company").equals(account.company))) {

                        ContentValues data_row = null;
                        try {
                            data_row = SMSParser.getData(format_row, sms.text, sms.timestamp);
                        } catch (SMSParser.WrongFormatException e) {
                            data_row = null;
                        }
                        if (data_row != null) {
                            sms.code = data_row.getAsString("smsCode");
                            sms.company = data_row.getAsLong("company");
                            // An account counts as found when one was passed in, or when getData
                            // stored one other than the text "null". The first such row wins: it
                            // replaces any rows collected before it and ends the loop.
                            if (account != null || (data_row.containsKey("account") && !data_row.getAsString("account").equals("null"))) {
                                sms.setFlag(SMS.FLAG_ACCOUNT_OK);
                                sms.syncIdByCompany = null;    // These information used for company detection and search account,
                                sms.syncIdByAccount = null;    // but if account is specified, company and syncID are known
                                data = new ArrayList<>();
                                data.add(data_row);
                                break;
                            }
                            // Rows without an account record their syncID per company and per
                            // suggested account id. Only a missing or null entry is written, so
                            // the first non-null syncID seen for a key is kept.
                            if (sms.syncIdByCompany == null) {
                                sms.syncIdByCompany = new HashMap<>();
                            }
                            Long compId = data_row.getAsLong("company");
                            String syncID = data_row.containsKey("syncID") ? data_row.getAsString("syncID") : null;
                            if (syncID != null && syncID.equals("null")) {
                                syncID = null;
                            }
                            if (sms.syncIdByCompany.get(compId) == null) {
                                sms.syncIdByCompany.put(compId, syncID);
                            }
                            if (data_row.containsKey("accounts")) {
                                for (String accountId : data_row.getAsString("accounts").split(",")) {
                                    if (sms.syncIdByAccount == null) {
                                        sms.syncIdByAccount = new HashMap<>();
                                    }
                                    if (sms.syncIdByAccount.get(accountId) == null) {
                                        sms.syncIdByAccount.put(accountId, syncID);
                                    }
                                }
                            }
                            if (data == null) {
                                data = new ArrayList<>();
                            }
                            data.add(data_row);
                        }
                    }
                }

                // If no format produced data, the format flag is withdrawn so the SMS is not
                // treated as recognised.
                if (data == null) {
                    sms.dropFlag(SMS.FLAG_FORMAT_OK);
                } else {
                    sms.data = data;
                }
                if (!sms.checkFlag(SMS.FLAG_ACCOUNT_OK)) {
                    return null;
                }

                // The account-found branch left data as a single-row list, so this is the row that
                // found the account.
                vals = data.get(data.size() - 1);
                if (account == null) {
                    // A missing enableSMS key counts as enabled. A matched account with SMS import
                    // switched off is flagged, and no data is returned.
                    boolean enableSMS = !vals.containsKey("enableSMS") || vals.getAsBoolean("enableSMS");
                    if (!enableSMS) {
                        sms.setFlag(SMS.FLAG_ACCOUNT_DISABLED);
                        return null;
                    }
                } else {
                    // A caller-supplied account overrides whatever account getData picked.
                    vals.put("account", account.id);
                }
            } else if (SMS.isTransactionSMS(sms)) {
                sms.setFlag(SMS.FLAG_FORMAT_MONEY);
            }
        }
        return vals;
    }

    /**
     * Resolves the account, either from an explicit id or through getAccount by company,
     * instrument and syncID. It then reuses an existing transaction with the same bankID and date,
     * or builds a new one with transfer, currency, fee and cashback handling. A balance correction
     * is added first when the SMS reported a balance. Returns null when no account resolves or
     * nothing is produced.
     */
    public static Transaction[] getTransactions(ContentValues vals, Map<String, BigDecimal> balanceCache) throws Exception {
        Transaction[] items = null;
        if (vals != null && (vals.containsKey("company") || vals.containsKey("account"))) {
            Account account;
            if (vals.containsKey("account")) {
                account = Profile.getAccount(vals.getAsString("account"));
            } else {
                account = SMSParser.getAccount(
                        vals.getAsLong("company"),
                        vals.containsKey("instrument") ? vals.getAsLong("instrument") : null,
                        vals.containsKey("syncID") ? vals.getAsString("syncID") : null,
                        null
                );
            }
            // Without an account there is nowhere to book the operation.
            if (account == null) {
                return null;
            }
            // instrument is the account currency; opInstrument is the currency named in the SMS
            // and falls back to the account's.
            Instrument instrument = Profile.getInstrument(account.instrument);
            Instrument opInstrument;
            if (vals.containsKey("instrument")) {
                opInstrument = Profile.getInstrument(vals.getAsLong("instrument"));
            } else {
                opInstrument = instrument;
            }

            boolean isIncome = SMSParser.isIncomeData(vals);
            ArrayList<Transaction> transactions = new ArrayList<>();
            // getData sets bankID to the hash of the SMS text, so the same SMS parsed again finds
            // its earlier transaction on the same date and side. Only a correction can be added in
            // that case.
            if (vals.containsKey("bankID")) {
                Transaction transaction_existing = SMSParser.getTransaction(vals.getAsString("bankID"), vals.getAsString("date"), isIncome);
                if (transaction_existing != null) {
                    Transaction correction = SMSParser.createCorrection(vals, transaction_existing, account, opInstrument, instrument, balanceCache);
                    if (correction != null) {
                        transactions.add(correction);
                    }
                    transactions.add(transaction_existing);
                    return transactions.toArray(new Transaction[transactions.size()]);
                }
            }
            // A new transaction starts as an operation on the resolved account alone; the transfer
            // branch below may replace one side.
            Transaction transaction = new Transaction();
            transaction.user = Profile.getUserId();
            transaction.income = new BigDecimal(vals.getAsString("income"));
            transaction.outcome = new BigDecimal(vals.getAsString("outcome"));
            transaction.opIncome = vals.containsKey("opIncome") ? new BigDecimal(vals.getAsString("opIncome")) : null;
            if (transaction.opIncome != null) {
                transaction.opIncomeInstrument = opInstrument.lid;
            }
            transaction.opOutcome = vals.containsKey("opOutcome") ? new BigDecimal(vals.getAsString("opOutcome")) : null;
            if (transaction.opOutcome != null) {
                transaction.opOutcomeInstrument = opInstrument.lid;
            }
            transaction.incomeAccount = account.id;
            transaction.outcomeAccount = account.id;
            transaction.date = new Date(ZenDate.parse(vals.getAsString("date"), "yyyy-MM-dd"));
            transaction.created = ZenDate.getUnixTimestamp();
            transaction.comment = vals.getAsString("comment");
            transaction.imported = transaction.created;
            if (isIncome) {
                // Without a bankID, a random hash keeps this side's bank id unique.
                transaction.incomeBankID = vals.containsKey("bankID") ? vals.getAsString("bankID") : ZenUtils.md5(UUID.randomUUID().toString());
            } else {
                transaction.outcomeBankID = vals.containsKey("bankID") ? vals.getAsString("bankID") : ZenUtils.md5(UUID.randomUUID().toString());
            }

            // A syncid column may carry a #type suffix, stored as transferType, and its presence
            // turns the operation into a transfer. The default cash account is preferred when it
            // is active, is a different account, and matches both the transfer type and the
            // operation currency; otherwise Account.getTransferAccount picks the other side.
            if (vals.containsKey("transferType")) {
                String transferType = vals.getAsString("transferType");
                Account transferAccount;

                Account cashAccount = Profile.getDefaultAccountId() != null ? Profile.getAccount(Profile.getDefaultAccountId()) : null;
                if (cashAccount != null &&
                        cashAccount.hasType("cash") &&
                        !cashAccount.archive &&
                        !cashAccount.id.equals(account.id) &&
                        (transferType == null || cashAccount.type.equals(transferType)) &&
                        (opInstrument.lid == null || cashAccount.instrument.equals(opInstrument.lid))) {
                    transferAccount = cashAccount;
                } else {
                    transferAccount = Account.getTransferAccount(account.id, isIncome, transferType, opInstrument.lid);
                }

                // For income the other account is the source, and its outcome mirrors the amount
                // received (the operation amount when present). For outcome the other account
                // receives the money. Both sides share one bank id. If no other account is found,
                // the transaction stays on the single account.
                if (transferAccount != null) {
                    if (isIncome) {
                        transaction.outcomeAccount = transferAccount.id;
                        transaction.outcome = transaction.opIncome != null ? transaction.opIncome : transaction.income;
                        transaction.outcomeBankID = transaction.incomeBankID;
                    } else {
                        transaction.incomeAccount = transferAccount.id;
                        transaction.income = transaction.opOutcome != null ? transaction.opOutcome : transaction.outcome;
                        transaction.incomeBankID = transaction.outcomeBankID;
                    }
                }
            }

            // A payee is only copied for single-account operations; transfers keep none.
            if (transaction.incomeAccount.equals(transaction.outcomeAccount) && vals.containsKey("payee")) {
                transaction.payee = vals.getAsString("payee");
                transaction.originalPayee = vals.getAsString("originalPayee");
            }

            // transaction in foreign currency
            if (!opInstrument.equals(instrument)) {
                // The amount captured from the SMS is in the operation currency, so it moves to
                // opIncome or opOutcome and the account-side amount is converted and rounded
                // half-up to 2 places; a converted 754.555 becomes 754.56. This is skipped when
                // the SMS already gave an operation amount.
                if (isIncome) {
                    if (transaction.opIncome == null) {
                        transaction.opIncome = transaction.income;
                        transaction.opIncomeInstrument = opInstrument.lid;
                        transaction.income = opInstrument.convert(transaction.income, account.instrument).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                } else {
                    if (transaction.opOutcome == null) {
                        transaction.opOutcome = transaction.outcome;
                        transaction.opOutcomeInstrument = opInstrument.lid;
                        transaction.outcome = opInstrument.convert(transaction.outcome, account.instrument).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }
            // fee and cashback
            if (vals.containsKey("fee")) {
                // A fee lowers income or raises outcome: an outcome of 100 with a fee of 1.5 is
                // booked as 101.5.
                BigDecimal fee = new BigDecimal(vals.getAsString("fee"));
                if (isIncome) {
                    transaction.income = transaction.income.subtract(fee);
                } else {
                    transaction.outcome = transaction.outcome.add(fee);
                }
            }
            if (vals.containsKey("cashback")) {
                BigDecimal cashback = new BigDecimal(vals.getAsString("cashback"));
                if (isIncome) {
                    transaction.income = transaction.income.add(cashback);
                } else if (transaction.outcome.compareTo(cashback) > 0) {
                    transaction.outcome = transaction.outcome.subtract(cashback);
                }
            }

            // The correction is computed from the amounts after fee and cashback, and it may
            // itself adjust a foreign-currency amount before the transaction is stored.
            Transaction correction = SMSParser.createCorrection(vals, transaction, account, opInstrument, instrument, balanceCache);
            if (correction != null) {
                transactions.add(correction);
            }
            // An operation with zero amounts on both sides is not booked, but a correction
            // computed for it still is.
            if (transaction.income.signum() != 0 || transaction.outcome.signum() != 0) {
                Location location = LocationUtils.getLocation();
                if (location != null) {
                    transaction.longitude = location.getLongitude();
                    transaction.latitude = location.getLatitude();
                }

                // Only single-account operations ask the server for suggestions, and a failed call
                // is ignored. The reply replaces payee, merchant, both accounts and the tags, so
                // it can turn the operation into a transfer; if either account ends up null, the
                // transaction is dropped below.
                if (transaction.incomeAccount.equals(transaction.outcomeAccount)) {
                    JSONObject result = null;
                    try {
                        result = DalreTraAPI.suggest(transaction);
                    } catch (Exception ex) {
                        result = null;
                    }
                    if (result != null) {
                        try {
                            transaction.payee = ZenUtils.unwrapNull(result, "payee");
                            transaction.merchant = ZenUtils.unwrapNull(result, "merchant");
                            transaction.incomeAccount = ZenUtils.unwrapNull(result, "incomeAccount");
                            transaction.outcomeAccount = ZenUtils.unwrapNull(result, "outcomeAccount");
                            transaction.tag = null;
                            JSONArray tag = null;
                            try {
                                tag = result.getJSONArray("tag");
                            } catch (Exception e) {
                            }
                            // Tags from the reply are added one by one, and a tag list that is
                            // still empty afterwards is turned back into null.
                            if (tag != null && tag.length() != 0) {
                                for (int i = 0; i < tag.length(); i++) {
                                    transaction.addTagId(ZenUtils.unwrapNull((String) tag.get(i)));
                                }
                                if (transaction.tag != null && transaction.tag.size() == 0) {
                                    transaction.tag = null;
                                }
                            } else {
                                transaction.tag = null;
                            }
                        } catch (Exception e) {
                            DalreTra.reportException(e);
                        }
                    }
                }

                // A merchant title found in the local table overrides the suggested payee.
                if (transaction.incomeAccount != null && transaction.outcomeAccount != null) {
                    if (transaction.merchant != null) {
                        String title = getMerchantTitle(transaction.merchant);
                        if (title != null) {
                            transaction.payee = title;
                        }
                    }
                    transactions.add(transaction);
                }
            }
            // An empty list becomes null, so callers see either null or a non-empty array.
            items = transactions.size() > 0 ? transactions.toArray(new Transaction[transactions.size()]) : null;
        }
        return items;
    }

    /**
     * Matches the whole text against the format's regexp and maps capture group i+1 to the i-th
     * entry of the ';'-separated columns list. A column may carry '#' attributes: for date the
     * first one is the date pattern, for syncid it is a transfer type. Returns null when the
     * regexp does not match the whole text. Otherwise amounts are normalised, the text hash
     * becomes bankID, and getAccount either picks an account or lists candidates.
     */
    public static ContentValues getData(ContentValues format, String text, Long timestamp) throws Exception {
        Long company = format.getAsLong("company");
        Pattern r = Pattern.compile(format.getAsString("regexp"));
        Matcher m = r.matcher(text);
        ContentValues vals = null;
        if (m.matches()) {
            Date current;
            if (timestamp == null) {
                current = new Date();
            } else {
                // SMS timestamps are Unix seconds; this moment supplies the fallback date and any
                // missing year.
                current = new Date(timestamp * 1000);
            }
            String[] columns = format.getAsString("columns").split(";");
            vals = new ContentValues();
            boolean isIncome = false;
            for (int i = 0; i < columns.length; i++) {
                // A column without its group, or with an optional group that did not match, gives no value.
                if (i >= m.groupCount() || m.group(i + 1) == null) continue;
                String content = m.group(i + 1).trim();
                String column = columns[i];
                String[] attribs = null;
                // Example: the column "date#dd.MM" becomes column "date" with attribs[0] equal to
                // "dd.MM" after the attributes are shifted left by one.
                if (column.contains("#")) {
                    attribs = column.split("#");
                    column = attribs[0];
                    System.arraycopy(attribs, 1, attribs, 0, attribs.length - 1);
                }
                if (column.equals("payee")) {
                    vals.put("originalPayee", content);
                    vals.put("payee", content);
                } else if (column.equals("income") ||
                        column.equals("outcome") ||
                        column.equals("fee") ||
                        column.equals("cashback") ||
                        column.equals("balance") ||
                        column.equals("av_balance") ||
                        column.equals("op_income") ||
                        column.equals("op_outcome")) {
                    // Amount columns are renamed to the keys read later, and a column that appears
                    // twice is added up by parseSum.
                    if (column.equals("av_balance")) {
                        column = "availableBalance";
                    } else if (column.equals("op_income")) {
                        column = "opIncome";
                    } else if (column.equals("op_outcome")) {
                        column = "opOutcome";
                    }
                    SMSParser.parseSum(vals, column, content);
                } else if (column.equals("instrument") || column.equals("op_instrument")) {
                    // Both instrument columns are stored under the key instrument, so when both
                    // are captured the later column wins.
                    SMSParser.parseInstrument(vals, "instrument", content);
                } else if (column.equals("date")) {
                    SMSParser.parseDate(vals, "date", content, attribs != null && attribs.length > 0 ? attribs[0] : "yyyy-MM-dd", current);
                } else if (column.equals("syncid")) {
                    vals.put("syncID", content);
                    if (attribs != null && attribs.length > 0) {
                        vals.put("transferType", attribs[0]);
                    }
                } else if (column.equals("smsCode")) {
                    vals.put("smsCode", content);
                } else {
                    vals.put(column, content);
                }
            }
            // Without a date column, the date of the SMS timestamp is used.
            if (!vals.containsKey("date")) {
                vals.put("date", ZenDate.format("_yyyy_-_MM_-_dd_", current));
            }
            // Amounts are kept as strings with whitespace removed and commas turned into dots, and
            // a missing or "0" amount becomes "0". Because this is a string comparison, any other
            // income text, even "0.00", marks the row as income.
            String income = vals.getAsString("income");
            if (income == null || income.equals("0")) {
                vals.put("income", "0");
            } else {
                vals.put("income", income.replaceAll("[\\s]", "").replaceAll(",", "."));
                isIncome = true;
            }
            String outcome = vals.getAsString("outcome");
            if (outcome == null || outcome.equals("0")) {
                vals.put("outcome", "0");
            } else {
                vals.put("outcome", outcome.replaceAll("[\\s]", "").replaceAll(",", "."));
            }
            // Hashing the full text lets getTransactions find a transaction made earlier from the
            // same SMS.
            vals.put("bankID", ZenUtils.md5(text));
            vals.put("isIncome", isIncome);
            vals.put("company", company);
            // With a chosen account, its id and SMS switch are stored. Otherwise the candidates
            // that getAccount added to the list are stored as comma-separated ids, for example
            // "a1,b2".
            ArrayList<Account> suggestedAccounts = new ArrayList<>();
            Account account = SMSParser.getAccount(
                    vals.getAsLong("company"),
                    vals.containsKey("instrument") ? vals.getAsLong("instrument") : null,
                    vals.containsKey("syncID") ? vals.getAsString("syncID") : null,
                    suggestedAccounts);
            if (account != null) {
                vals.put("account", account.id);
                vals.put("enableSMS", account.enableSMS);
            } else {
                String accounts = null;
                for (Account suggestedAccount : suggestedAccounts) {
                    if (accounts != null) {
                        accounts += "," + suggestedAccount.id;
                    } else {
                        accounts = suggestedAccount.id;
                    }
                }
                if (accounts != null) {
                    vals.put("accounts", accounts);
                }
            }
        }
        return vals;
    }

    /**
     * Looks up the sender in the phone table, ignoring case, and returns every linked company id,
     * so several companies can share one sender. Returns null when there are none.
     */
    public static Long[] getCompany(String sender) throws Exception {
        Long[] company = null;
        ArrayList<ContentValues> phone = WorkWithDataBase.readDataBase(null, "phone", null, "lower(number) = ?", new String[]{sender.toLowerCase()}, null, null);
        if (phone != null && phone.size() != 0) {
            ArrayList<Long> tmp = new ArrayList<>();
            for (ContentValues phone_row : phone) {
                Long company_id = phone_row.getAsLong("company");
                if (company_id != null) {
                    tmp.add(company_id);
                }
            }
            if (tmp.size() > 0) {
                company = tmp.toArray(new Long[tmp.size()]);
            }
        }
        return company;
    }

    /**
     * Only texts containing a digit are considered. Every stored format of the given companies is
     * loaded, and those whose regexp matches the whole text are kept; a regexp that fails to
     * compile is skipped. Returns null rather than an empty array.
     */
    public static ContentValues[] getFormat(String text, Long[] company_ids) throws Exception {
        ContentValues[] format = null;
        if (Pattern.matches(".*\\d.*", text) && company_ids != null && company_ids.length != 0) {
            String companyIds = "";
            for (Long companyId : company_ids) {
                if (companyIds.length() > 0) {
                    companyIds += ",";
                }
                companyIds += companyId;
            }
            // The ids are Long values joined with commas, so they go straight into the IN clause.
            ArrayList<ContentValues> foreignFormat = WorkWithDataBase.readDataBase(null, "foreignFormat", null, "company IN (" + companyIds + ")", null, null, null);
            if (company_ids.length == 1 && company_ids[0].equals(4624L)) {
                // one-time password SMS of this company is recognized with a built-in format
                ContentValues pass_format = new ContentValues();
                pass_format.put("id", "999999");
                pass_format.put("company", "4624");
                pass_format.put("regexp", "^Пароль\\sдля\\sвхода\\sв\\sСбербанк\\sОнлайн:\\s([0-9]{4,6}).*");
                pass_format.put("columns", "smsCode");
                foreignFormat.add(pass_format);
            }
            if (foreignFormat != null && foreignFormat.size() != 0) {
                ArrayList<ContentValues> tmp = new ArrayList<>();
                for (ContentValues foreignFormat_row : foreignFormat) {
                    try {
                        Pattern r = Pattern.compile(foreignFormat_row.getAsString("regexp"));
                        Matcher m = r.matcher(text);
                        if (m.matches()) {
                            tmp.add(foreignFormat_row);
                        }
                    } catch (Exception ex) {
                    }
                }
                format = tmp.size() > 0 ? tmp.toArray(new ContentValues[tmp.size()]) : null;
            }
        }
        return format;
    }

    /**
     * Parses this parser's SMS with no account, no balance cache and no company filter.
     */
    public Transaction[] parse() throws Exception {
        return parse(sms, null, null, null);
    }

    /**
     * Maps each company with a matching format to its syncID, computed once per parser. A later
     * row for the same company can only replace a null syncID. Example: rows (7, null) then (7,
     * "1234") give 7 → "1234", while rows (7, "1234") then (7, "5678") keep "1234".
     */
    public HashMap<Company, String> getCompanyAndSyncID() throws Exception {
        if (_companies == null) {
            HashMap<Long, Company> companyMap = new HashMap<>();
            HashMap<Long, String> syncIDMap = new HashMap<>();
            HashMap<Company, String> tmp = new HashMap<>();
            ContentValues[] formats = getFormat();
            for (ContentValues format : formats != null ? formats : new ContentValues[0]) {
                ContentValues data = getData(format, sms.text, sms.timestamp);
                Long companyID = data.getAsLong("company");
                String syncID = data.getAsString("syncID");
                if (syncID != null && syncID.equals("null")) {
                    syncID = null;
                }
                Company company;
                if (syncIDMap.containsKey(companyID)) {
                    if (syncIDMap.get(companyID) != null || syncID == null) {
                        continue;
                    }
                    company = companyMap.get(companyID);
                } else {
                    company = new Company(format.getAsLong("company"));
                    companyMap.put(companyID, company);
                }
                syncIDMap.put(companyID, syncID);
                tmp.put(company, syncID);
            }
            _companies = tmp.size() > 0 ? tmp : null;
        }
        return _companies;
    }

    /**
     * Pairs each active account of a matched company to that company's syncID, keeping only
     * accounts with no role or the current user's role. Returns null when nothing matches.
     */
    public HashMap<Account, String> getAccountAndSyncID() throws Exception {
        if (_accounts == null) {
            HashMap<Company, String> companySyncID = getCompanyAndSyncID();
            if (companySyncID == null || companySyncID.size() == 0) {
                return null;
            }
            HashMap<Account, String> tmp = new HashMap<>();
            HashMap<Long, String> syncIDMap = new HashMap<>();
            for (Map.Entry<Company, String> record : companySyncID.entrySet()) {
                syncIDMap.put(record.getKey().lid, record.getValue());
            }
            for (Account account : Profile.accounts.values()) {
                if (!account.archive && account.company != null && ((account.role == null) || (account.role.equals(Profile.getUser().lid))) && syncIDMap.containsKey(account.company)) {
                    tmp.put(account, syncIDMap.get(account.company));
                }
            }
            _accounts = tmp.size() > 0 ? tmp : null;
        }
        return _accounts;
    }

    /**
     * Any failure, including an unparsable number, becomes WrongFormatException so the caller
     * drops this format. A value already stored under the column is added to the new one. When the
     * captured text starts with '-', a '-' is put in front of the stored string.
     */
    protected static void parseSum(ContentValues vals, String column, String content) throws Exception {
        try {
            BigDecimal sum = ZenUtils.parseNumeric(content);
            if (vals.containsKey(column)) {
                sum = sum.add(new BigDecimal(vals.getAsString(column)));
            }
            String prefix = "";
            if (content.startsWith("-")) {
                prefix = "-";
            }
            vals.put(column, prefix + sum.toString());
        } catch (Exception ex) {
            throw new WrongFormatException();
        }
    }

    /**
     * The first instrument found for the captured text is used; finding none rejects the format.
     */
    protected static void parseInstrument(ContentValues vals, String column, String content) throws Exception {
        ArrayList<Instrument> instruments = Instrument.findAllWithId(content, null);
        if (instruments.size() <= 0) {
            throw new WrongFormatException();
        }
        vals.put(column, instruments.get(0).lid);
    }

    /**
     * Parses with the given pattern and stores a yyyy-MM-dd date. Any parse failure stores the
     * fallback date instead of rejecting the format. Example: "05.03" with pattern dd.MM parses to
     * year 1970, so it gets the year of the SMS timestamp.
     */
    protected static void parseDate(ContentValues vals, String column, String content, String format, Date current) {
        if (current == null) {
            current = new Date();
        }
        try {
            Long date = ZenDate.parse(content, format);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(date);
            if (gc.get(GregorianCalendar.YEAR) == 1970) {
                // no year in the SMS, take it from the SMS timestamp
                GregorianCalendar currentCalendar = new GregorianCalendar();
                currentCalendar.setTime(current);
                gc.set(GregorianCalendar.YEAR, currentCalendar.get(GregorianCalendar.YEAR));
            }
            vals.put(column, ZenDate.format("_yyyy_-_MM_-_dd_", gc));
        } catch (Exception ex) {
            vals.put(column, ZenDate.format("_yyyy_-_MM_-_dd_", current));
        }
    }

    /**
     * Finds at most one live transaction (state IS NULL) on that date whose bank id on the side
     * given by direction equals the given one.
     */
    protected static Transaction getTransaction(String bankTransactionID, String date, boolean isIncome) {
        String WHERE = "state IS NULL AND date = ? AND " + (isIncome ? "incomeBankID" : "outcomeBankID") + " = ?";
        String[] WHERE_ARGS = new String[]{date, bankTransactionID};
        ArrayList<Transaction> transactionData = ObjectTable.search(Transaction.class, false, WHERE, WHERE_ARGS, null, null, null, "1");
        return transactionData != null && transactionData.size() > 0 ? transactionData.get(0) : null;
    }

    /**
     * Rewinds the account balance to the moment just before the given transaction. It starts from
     * the cached SMS balance or the stored balance, then undoes every live transaction dated
     * later, or on the same date but created later, plus the transaction itself when it has an id.
     * Example: a balance of 1000 with one later outcome of 200 from this account gives 1200.
     */
    protected static BigDecimal getAccountBalance(Account account, String transactionID, String date, Long created, Map<String, BigDecimal> balanceCache) {
        String sql = "SELECT incomeAccount, outcomeAccount, income, outcome FROM `transaction` WHERE state IS NULL AND ";
        sql += "(incomeAccount = ? OR outcomeAccount = ?) AND ((date > ? OR (date = ? AND created > ?))";
        ArrayList<String> args = new ArrayList<>();
        args.add(account.id);
        args.add(account.id);
        args.add(date);
        args.add(date);
        args.add(String.valueOf(created));
        if (transactionID != null) {
            sql += " OR id = ?";
            args.add(transactionID);
        }
        sql += ")";
        String[] where = args.toArray(new String[args.size()]);
        BigDecimal balance = null;
        if (balanceCache != null) {
            balance = balanceCache.get(account.id);
        }
        if (balance == null) {
            balance = account.getBalance();
        }
        Cursor cursor = null;
        try {
            cursor = WorkWithDataBase.getDb().rawQuery(sql, where);
            while (cursor.moveToNext()) {
                if (account.id.equals(cursor.getString(0))) {
                    balance = balance.subtract(new BigDecimal(cursor.getString(2)));
                }
                if (account.id.equals(cursor.getString(1))) {
                    balance = balance.add(new BigDecimal(cursor.getString(3)));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return balance;
    }

    /**
     * Scans active accounts of the company, plus accounts with no company that are neither cash
     * nor debt, limited to no role or the current user's role. With a syncID, the first
     * SMS-enabled account whose syncIDs contain it (ignoring case) is returned at once. Otherwise
     * the result is the single matching disabled account, or null when there are none or several.
     * Without a syncID, the candidates are sorted and the first one is returned.
     */
    @Nullable
    protected static Account getAccount(Long company_id, Long instrument, String syncID, ArrayList<Account> suggestedAccounts) throws Exception {
        final Map<String, Integer> typePriority = new HashMap<>();
        typePriority.put("loan", 1);
        typePriority.put("deposit", 2);
        typePriority.put("ccard", 3);
        typePriority.put("checking", 4);
        if (syncID != null && syncID.equals("null")) {
            syncID = null;
        }
        ArrayList<Account> suggestedSyncAccounts = null;
        for (Account account : Profile.accounts.values()) {
            if (!account.archive && (account.company == null || account.company.equals(company_id)) && (account.company != null || !(account.type.equals("cash") || account.type.equals("debt"))) && ((account.role == null) || (account.role.equals(Profile.getUser().lid)))) {
                // A missing enableSMS is written back as false on the shared account object, so
                // the comparator can unbox it.
                if (account.enableSMS == null) {
                    account.enableSMS = false;
                }
                if (syncID != null && account.syncID != null && account.syncID.size() > 0) {
                    for (String a_syncID : account.syncID) {
                        if (ZenUtils.containsIgnoreCase(a_syncID, syncID)) {
                            if (account.enableSMS) {
                                return account;
                            }
                            if (suggestedSyncAccounts == null) {
                                suggestedSyncAccounts = new ArrayList<>();
                            }
                            suggestedSyncAccounts.add(account);
                        }
                    }
                }
                // When the caller passes null, a local list is used, so sorting and the no-syncID
                // answer still work.
                if (suggestedAccounts == null) {
                    suggestedAccounts = new ArrayList<>();
                }
                suggestedAccounts.add(account);
            }
        }
        if (suggestedAccounts != null && suggestedAccounts.size() > 0) {
            final Long instrument_id = instrument;
            // Order: SMS-enabled accounts first, then accounts in the SMS instrument, then type
            // priority checking, ccard, deposit, loan, and all other types last. Example: two
            // enabled accounts in the same instrument, a ccard and a checking account, put
            // checking first.
            Collections.sort(suggestedAccounts, new Comparator<Account>() {
                @Override
                public int compare(Account account1, Account account2) {
                    if (account1.enableSMS && !account2.enableSMS) {
                        return -1;
                    }
                    if (!account1.enableSMS && account2.enableSMS) {
                        return 1;
                    }
                    if (instrument_id != null) {
                        if (account1.instrument.equals(instrument_id) && !account2.instrument.equals(instrument_id)) {
                            return -1;
                        } else if (!account1.instrument.equals(instrument_id) && account2.instrument.equals(instrument_id)) {
                            return 1;
                        }
                    }
                    Integer priority1 = typePriority.get(account1.type);
                    Integer priority2 = typePriority.get(account2.type);
                    int p1 = priority1 != null ? priority1 : 0;
                    int p2 = priority2 != null ? priority2 : 0;
                    return p1 > p2 ? -1 :
                            p1 < p2 ? 1 : 0;
                }
            });
            // When a syncID was given but matched no enabled account, the sorted list is not the
            // answer; it only fills the caller's suggestions.
            if (syncID == null) {
                return suggestedAccounts.get(0);
            }
        }
        return suggestedSyncAccounts != null && suggestedSyncAccounts.size() == 1 ? suggestedSyncAccounts.get(0) : null;
    }

    /**
     * The isIncome flag from getData takes precedence; without it, any income text other than "0"
     * counts as income.
     */
    protected static boolean isIncomeData(ContentValues vals) {
        return vals.containsKey("isIncome") ? vals.getAsBoolean("isIncome") : vals.containsKey("income") && !vals.getAsString("income").equals("0");
    }

    /**
     * Only SMS with a balance or an available balance yield a correction. The reported balance is
     * compared with the balance before the transaction plus the transaction's effect. A non-zero
     * difference on an account with corrections enabled gives a correction dated with the
     * transaction and created one unit earlier, so it sorts before it. Example: 1000 before, an
     * outcome of 200 and an SMS balance of 790 give a delta of -10.
     */
    protected static Transaction createCorrection(ContentValues vals, Transaction transaction, Account account, Instrument opInstrument, Instrument instrument, Map<String, BigDecimal> balanceCache) {
        if (vals.containsKey("balance") || vals.containsKey("availableBalance")) {
            boolean isIncome = isIncomeData(vals);
            BigDecimal stBalance = getAccountBalance(account, transaction.id, vals.getAsString("date"), transaction.created, balanceCache);
            BigDecimal balance;
            if (vals.containsKey("availableBalance")) {
                balance = new BigDecimal(vals.getAsString("availableBalance"));
                // The available balance minus the account's credit limit is used as the balance.
                balance = balance.subtract(account.creditLimit);
            } else {
                balance = new BigDecimal(vals.getAsString("balance"));
            }

            BigDecimal delta;
            if (isIncome) {
                delta = stBalance.add(transaction.income);
            } else {
                delta = stBalance.subtract(transaction.outcome);
            }
            delta = balance.subtract(delta);
            // convert opAmount
            if (transaction.id == null && !opInstrument.equals(instrument)) {
                double ratio;
                if (isIncome) {
                    ratio = delta.doubleValue() / transaction.income.doubleValue();
                } else {
                    ratio = delta.doubleValue() / transaction.outcome.doubleValue();
                }
                if (Math.abs(ratio) < 0.05) {
                    if (isIncome) {
                        transaction.income = balance.subtract(stBalance).abs();
                    } else {
                        transaction.outcome = balance.subtract(stBalance).abs();
                    }
                    delta = BigDecimal.ZERO;
                }
            }
            if (delta.signum() != 0 && account.enableCorrection) {
                // The balance before the transaction is stored in vals so callers can keep it as
                // sms.accountBalance.
                vals.put("accountBalance", stBalance.toString());
                Transaction correction = Transaction.getCorrection(account.id, transaction.date, delta);
                if (correction != null) {
                    correction.created = transaction.created - 1;
                    correction.imported = transaction.imported;
                }
                return correction;
            }
        }
        return null;
    }

    /**
     * Returns the merchant's title from the local table, or null when it is absent or on any
     * error.
     */
    public static String getMerchantTitle(String merchant_id) {
        Cursor cursor = null;
        String title = null;
        try {
            String sql = "SELECT title FROM `merchant` WHERE id = ? LIMIT 1";
            String[] where = new String[]{merchant_id};
            cursor = WorkWithDataBase.getDb().rawQuery(sql, where);
            if (cursor.moveToFirst()) {
                title = cursor.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return title;
    }

    /**
     * Computed from the SMS sender and text; a null result is computed again on the next call.
     */
    protected ContentValues[] getFormat() throws Exception {
        if (_format == null) {
            _format = getFormat(sms.text, getCompany(sms.sender));
        }
        return _format;
    }

    /**
     * On the parser handler thread, queries the inbox for messages at or after the date, oldest
     * first, then walks them. Without READ_SMS permission, or when the query throws, the cursor is
     * null and parseSmsFromCursor does nothing.
     */
    public void parseSmsFromDate(final Date date) {
        SMSService.getParserHandler().post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    if (ZenUtils.checkSelfPermission(DalreTra.getContext(), Manifest.permission.READ_SMS)) {
                        cursor = DalreTra.getContext().getContentResolver()
                                .query(Uri.parse("content://sms/inbox"),
                                        SMS.FETCH_COLUMNS,
                                        "date >= ?",
                                        new String[]{"" + date.getTime()},
                                        "date ASC, _id ASC");
                    }
                    if (cursor != null && cursor.getCount() > 0) {
                        final int count = cursor.getCount();
                        DalreTra.getMainThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnStateChangedListener != null) {
                                    mOnStateChangedListener.onProgressChanged(0, count);
                                }
                            }
                        });
                    }
                } catch (Exception ignore) {
                }
                parseSmsFromCursor(cursor == null ? null : new SmsFragment.SmsCursor(cursor));
            }
        });
    }

    /**
     * A resumable walk: each call continues from the cursor's current position, so after an
     * account dialog it picks up at the next message. It pauses at the first message whose format
     * matched but whose account is unknown, and the dialog callbacks then own the cursor. When the
     * cursor runs out or has been replaced, it saves and closes.
     */
    protected void parseSmsFromCursor(SmsFragment.SmsCursor cursor) {
        if (cursor != null && !cursor.cursor.isClosed()) {
            synchronized (this) {
                mCursor = cursor;
            }

            if (mOnStateChangedListener != null) {
                mOnStateChangedListener.onStart();
            }

            // Progress uses a 1-based position, so the first of 40 messages reports 1 of 40.
            while (cursor.cursor.moveToNext()) {
                final int count = cursor.cursor.getCount();
                final int position = cursor.cursor.getPosition() + 1;
                DalreTra.getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnStateChangedListener != null) {
                            mOnStateChangedListener.onProgressChanged(position, count);
                        }
                    }
                });
                final SMS sms = new SMS(cursor.cursor);
                if (sms.text != null && sms.text.length() != 0) {
                    parseSms(sms, null, mContext);
                    if (mCompanyId != null && mCompanyId > 0 && sms.data != null && sms.data.size() > 0 && !mCompanyId.equals(sms.data.get(0).getAsLong("company"))) {
                        // when we need parse smses from one company, allow data for this company only
                        continue;
                    }
                    if (sms.parsed == 1) {
                        cursor.parsed++;
                    }
                    // An SMS that was recognised but has no account: a syncID already asked about
                    // is skipped, otherwise the walk pauses for the dialog.
                    if (sms.checkFlag(SMS.FLAG_FORMAT_OK) && !sms.checkFlag(SMS.FLAG_ACCOUNT_OK)) {
                        if (sms.data != null && sms.data.size() > 0) {
                            String syncId = sms.data.get(0).getAsString("syncID");
                            if (mSyncIds.contains(syncId)) {
                                continue;
                            }
                            mSyncIds.add(syncId);
                        }
                        // Clearing mCursor under the lock stops a second walk of the same cursor
                        // from also showing a dialog; if another cursor has taken over, this walk
                        // simply stops.
                        synchronized (this) {
                            if (mCursor != cursor) {
                                break;
                            }
                            mCursor = null;
                        }
                        // The dialog's callbacks later either resume the walk or save and stop.
                        DalreTra.getMainThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                DalreTra.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSmsFragment(sms, cursor, "");
                                    }
                                });
                            }
                        });
                        return;
                    }
                }
            }

            // Reached when the cursor is exhausted or the walk broke off because the cursor was
            // replaced; saves the pending objects, updates balances and closes the cursor.
            saveAndStopParsing(cursor);
            synchronized (this) {
                if (mCursor == cursor) {
                    mCursor = null;
                }
            }
        }
    }

    /**
     * In accounts-only mode it only records the available balance of the first data row and turns
     * on start-balance correction. Otherwise it builds transactions, using the account chosen in
     * the dialog for that company's rows and falling back to the static parse. New non-correction
     * transactions are tallied, stamped and attached to the given save context.
     */
    protected void parseSms(SMS sms, Account account, ObjectTable.Context context) {
        Transaction[] transactions = null;
        if (mAccountsOnly) {
            try {
                parseData(sms, null);
                if (sms.data != null && sms.data.size() > 0 &&
                        (mCompanyId == null || mCompanyId <= 0 || mCompanyId.equals(sms.data.get(0).getAsLong("company")))) {
                    String accountId = sms.data.get(0).getAsString("account");
                    Double balance = sms.data.get(0).getAsDouble("availableBalance");
                    if (accountId != null && balance != null) {
                        mBalanceCache.put(accountId, new BigDecimal(sms.data.get(0).getAsString("availableBalance")));
                    }
                    // Turned on for every matched SMS of the allowed company, even one that
                    // carried no balance.
                    mStartBalanceCorrection = true;
                }
            } catch (Exception ex) {
            }
        } else {
            // Each row of the account's company is tried, and the result of the last such row is
            // kept.
            if (sms.data != null && account != null) {
                for (ContentValues data : sms.data) {
                    if (data.getAsLong("company").equals(account.company)) {
                        data.put("account", account.id);
                        try {
                            transactions = getTransactions(data, mBalanceCache);
                            if (data.containsKey("accountBalance")) {
                                sms.accountBalance = new BigDecimal(data.getAsString("accountBalance"));
                            }
                        } catch (Exception e) {
                            DalreTra.reportException(e);
                        }
                    }
                }
            }
            if (mCompanyId != null && mCompanyId > 0 && sms.data != null && sms.data.size() > 0 && !mCompanyId.equals(sms.data.get(0).getAsLong("company"))) {
                // when we need parse smses from one company, allow data for this company only
                return;
            }
            // Falls back to the full parse when no row produced transactions; with an account,
            // that parse is limited to the account's company.
            if (transactions == null) {
                try {
                    transactions = SMSParser.parse(sms, account, mBalanceCache, mCompanyIds);
                } catch (Exception ex) {
                    DalreTra.reportException(ex);
                }
            }

            if (transactions != null) {
                ObjectTable.SaveEvent event = new ObjectTable.SaveEvent();
                for (Transaction transaction : transactions) {
                    // Transactions that already have an id were found by bankID and are left
                    // alone. A correction is recognised by having no bank ids, a single account
                    // and only the correction tag.
                    if (transaction.id == null) {
                        boolean isCorrection = transaction.incomeBankID == null
                                && transaction.outcomeBankID == null
                                && transaction.incomeAccount.equals(transaction.outcomeAccount)
                                && transaction.tag.size() == 1
                                && transaction.tag.contains(Profile.getCorrectionTagId());
                        if (!isCorrection) {
                            if (sms.data != null && sms.data.size() > 0) {
                                Double balance = sms.data.get(0).getAsDouble("availableBalance");
                                String accountId = sms.data.get(0).getAsString("account");
                                if (balance != null && accountId != null) {
                                    mBalanceCache.put(accountId, new BigDecimal(sms.data.get(0).getAsString("availableBalance")));
                                }
                                // sums[0] is the amount credited to incomeAccount and sums[1] the
                                // amount debited from outcomeAccount. Example: a single-account
                                // outcome of 50 adds 0 and subtracts 50 for that account.
                                BigDecimal[] sums = new BigDecimal[2];
                                getTransactionSum(transaction, sums);
                                BigDecimal accountSum = mTransactionsSum.containsKey(transaction.incomeAccount) ? mTransactionsSum.get(transaction.incomeAccount) : BigDecimal.ZERO;
                                mTransactionsSum.put(transaction.incomeAccount, accountSum.add(sums[0] != null ? sums[0] : BigDecimal.ZERO));
                                accountSum = mTransactionsSum.containsKey(transaction.outcomeAccount) ? mTransactionsSum.get(transaction.outcomeAccount) : BigDecimal.ZERO;
                                mTransactionsSum.put(transaction.outcomeAccount, accountSum.subtract(sums[1] != null ? sums[1] : BigDecimal.ZERO));
                            }
                            transaction.changed = ZenDate.getUnixTimestamp();
                            synchronized (this) {
                                // Keeps the earliest change time so onStopParsingFromCursor can
                                // move the sync point to just before it.
                                mChanged = mChanged == 0 ? transaction.changed : Math.min(transaction.changed, mChanged);
                            }
                            transaction.setContext(context);
                        }
                    }
                }
                if (event.hasObjects()) {
                    DalreTra.getEventBus().post(event);
                }
                sms.parsed = 1;
                sms.transaction = transactions[transactions.length - 1].id;
            }
        }
    }

    /**
     * For each account with an SMS-reported balance, sets that as the current balance. It then
     * either derives the start balance as the balance minus this run's net sum, or books a
     * correction of that same difference dated now, saving each account in its own context.
     * Example: a cached 500 with a net sum of -120 gives a start balance of 620. Afterwards it
     * posts completion to the main thread and closes the cursor.
     */
    protected void stopParsingFromCursor(final SmsFragment.SmsCursor cursor) {
        if (mBalanceCache != null && mBalanceCache.size() > 0) {
            // update account balances
            for (String accountId : mBalanceCache.keySet()) {
                Account account = Profile.getAccount(accountId);
                if (account != null) {
                    synchronized (account) {
                        account.changed = ZenDate.getUnixTimestamp();
                        account.balance = mBalanceCache.get(accountId);
                        ObjectTable.Context context = new ObjectTable.Context();
                        BigDecimal sum = mTransactionsSum.get(accountId);
                        if (sum == null) {
                            sum = BigDecimal.ZERO;
                        }
                        if (mStartBalanceCorrection) {
                            BigDecimal balance = mBalanceCache.get(accountId);
                            account.startBalance = balance.subtract(sum);
                        } else {
                            Transaction correction = Transaction.getCorrection(accountId, new Date(), mBalanceCache.get(accountId).subtract(sum));
                            if (correction != null) {
                                correction.setContext(context);
                            }
                        }
                        account.setContext(context);
                        context.save(new Callback() {
                            @Override
                            public void onCompleted(Object... items) {
                            }
                        });
                    }
                }
            }
            // Emptied so a later run on this parser does not apply these balances again.
            mBalanceCache = new HashMap<>();
        }
        DalreTra.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (cursor == null) {
                    onStopParsingFromCursor(null);
                } else {
                    // When a parse button is set, the stop is delayed by five seconds; the adapter
                    // reloads first only when at least one SMS was parsed.
                    Callback callback = new Callback() {
                        @Override
                        public void onCompleted(Object... items) {
                            if (mParseButton == null) {
                                onStopParsingFromCursor(cursor);
                            } else {
                                DalreTra.getMainThreadHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onStopParsingFromCursor(cursor);
                                    }
                                }, 5000);
                            }
                        }
                    };
                    if (mAdapter != null && cursor.parsed > 0) {
                        mAdapter.reloadData(callback);
                    } else {
                        callback.onCompleted();
                    }
                }
            }
        });
        // The database cursor is closed right after posting; the posted code reads only
        // cursor.parsed.
        if (cursor != null && !cursor.cursor.isClosed()) {
            cursor.cursor.close();
        }
    }

    /**
     * Shows a dialog asking the user to pick an account for the SMS. Closing it saves and stops
     * the run. Choosing an account parses the SMS with that account and resumes the cursor walk;
     * both run on the parser handler thread. The dialog is dismissed when the last activity
     * resumes, and nothing is shown if there is no current activity.
     */
    protected void showSmsFragment(final SMS sms, final SmsFragment.SmsCursor cursor, String count) {
        // An empty count still gives the label "SMS ", while null stays null.
        if (count != null) {
            count = "SMS " + count;
        }
        SmsParsingFragment smsFragment = new SmsParsingFragment(sms, count, new SmsParsingFragment.Delegate() {
            @Override
            public void onClosed(final SmsParsingFragment smsFragment) {
                smsFragment.getLastActivity().addOnResumeListener(new Runnable() {
                    @Override
                    public void run() {
                        smsFragment.dismiss();
                    }
                });
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        SMSService.getParserHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                saveAndStopParsing(cursor);
                            }
                        });
                    }
                });
            }

            @Override
            public void onAccountSelected(final SmsParsingFragment smsFragment, final Account account) {
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        smsFragment.getLastActivity().addOnResumeListener(new Runnable() {
                            @Override
                            public void run() {
                                smsFragment.dismiss();
                            }
                        });
                        SMSService.getParserHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                parseSms(sms, account, mContext);
                                if (cursor != null) {
                                    if (sms.parsed == 1) {
                                        cursor.parsed++;
                                    }
                                    parseSmsFromCursor(cursor);
                                }
                            }
                        });
                    }
                });
            }
        });
        smsFragment.setShowsDialog(true);
        ZenActivity activity = DalreTra.getCurrentActivity();
        if (activity != null) {
            smsFragment.show(activity.getSupportFragmentManager(), null);
        }
    }

    /**
     * If this run changed anything, sets the last client timestamp one below the earliest change
     * and starts a sync so the new transactions are sent, then reports the stop.
     */
    protected void onStopParsingFromCursor(SmsFragment.SmsCursor cursor) {
        synchronized (this) {
            if (mChanged > 0) {
                OAuthUtils.setLastClientTimestamp(mChanged - 1);
                DalreTraAPI.sync(null);
            }
        }

        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStop();
        }
    }

    public void setCompanyId(Long companyId) {
        mCompanyId = companyId;
    }

    public void setAccountsOnly(boolean accountsOnly) {
        mAccountsOnly = accountsOnly;
    }


    /**
     * A debt side is measured by the other side's amount converted into its own instrument, and
     * any other side uses its own amount. A missing account or any failure leaves both sums null,
     * which the caller treats as zero.
     */
    private void getTransactionSum(Transaction transaction, BigDecimal[] sums) {
        BigDecimal inc = null, out = null;
        try {
            Account incAccount = Profile.getAccount(transaction.incomeAccount);
            Account outAccount = Profile.getAccount(transaction.outcomeAccount);
            if (incAccount != null && outAccount != null) {
                if (incAccount.hasType("debt")) {
                    inc = Instrument.convert(transaction.outcome, outAccount.instrument, incAccount.instrument);
                } else {
                    inc = transaction.income;
                }
                if (outAccount.hasType("debt")) {
                    out = Instrument.convert(transaction.income, incAccount.instrument, outAccount.instrument);
                } else {
                    out = transaction.outcome;
                }
            }
        } catch (Exception e) {
            inc = null;
            out = null;
        } finally {
            sums[0] = inc;
            sums[1] = out;
        }
    }

    /**
     * Saves everything attached to mContext and stops the run from the save callback, on success
     * or on error. The context is replaced as soon as the save has been started, so later parses
     * go into a new one. A failure thrown right away also stops the run and reports an error.
     */
    private void saveAndStopParsing(final SmsFragment.SmsCursor cursor) {
        try {
            mContext.save(new Callback() {
                @Override
                public void onCompleted(Object... items) {
                    stopParsingFromCursor(cursor);
                }

                @Override
                public void onError(Throwable t) {
                    stopParsingFromCursor(cursor);
                    if (mOnStateChangedListener != null) {
                        mOnStateChangedListener.onError();
                    }
                }
            });
            mContext = new ObjectTable.Context();
        } catch (Exception ex) {
            stopParsingFromCursor(cursor);
            if (mOnStateChangedListener != null) {
                mOnStateChangedListener.onError();
            }
        }
    }

    public void setProgressListener(OnStateChangedListener onStateChangedListener) {
        mOnStateChangedListener = onStateChangedListener;
    }
}
