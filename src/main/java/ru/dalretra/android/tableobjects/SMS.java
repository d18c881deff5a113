/*
 * Models a bank notification SMS taken from the device inbox, built from inbox cursor rows, raw
 * PDUs, a parcel or stored ContentValues, and decides whether a message looks like a transaction
 * or a one-time code. find pages through the inbox newest first, groups messages from known
 * senders by an MD5 of their text, and hands the groups to getTransactions. getTransactions first
 * links groups whose hash matches a bank ID of a stored transaction, then parses one message per
 * remaining group and copies its result to the rest. Parsing state lives in the status bit flags
 * plus parsed and transaction, which getStatusText and getLastUnrecognized read back.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SmsMessage;

import com.android.internal.util.Predicate;
import com.fasterxml.jackson.core.JsonGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.sms.SMSParser;
import ru.dalretra.android.support.Cancellable;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;

/**
 * Transaction notification received in SMS
 */
public class SMS extends ObjectTable implements Parcelable {
    // SMS parsing states
    public static final int FLAG_SENDER_OK = 0x0001;    // Sender of this messages are in user's phones list
    public static final int FLAG_FORMAT_OK = 0x0002;    // Known SMS format, correct instrument of this format exists
    public static final int FLAG_ACCOUNT_OK = 0x0004;   // Right account from DalreTra is linked to this instrument
    public static final int FLAG_ACCOUNT_DISABLED = 0x0008; // User disabled parsing of this account
    public static final int FLAG_FORMAT_MONEY = 0x0010;

    /**
     * Also the number of distinct text hashes find collects before flushing them to
     * getTransactions.
     */
    public static final int FETCH_LIMIT = 100;          // Limit of SMS for fetch per iteration
    /**
     * Order matters: SMS(Cursor) reads these columns by index 0 to 3.
     */
    public static final String[] FETCH_COLUMNS = new String[]{"_id", "address", "date", "body"};

    public static final int EVENT_CODE = 10011;

    public String sender;                               // SMS sender
    public String text;                                 // SMS text
    /**
     * Seconds: constructors divide the inbox millis by 1000, and findDateOfLastTransaction
     * multiplies back.
     */
    public Long timestamp;                              // Timestamp
    public Long company;
    public Integer status = 0;                          // Parsing status flags
    public Integer parsed = 0;                          // Parsing result: 0 - no transaction, 1 - has transaction
    public String transaction;                          // If parsed == 1 carry Id of the transaction
    public String code;
    /**
     * Set by find to the MD5 of the text and matched against incomeBankID and outcomeBankID of
     * stored transactions.
     */
    public String bankId;
    public BigDecimal accountBalance;
    public ArrayList<ContentValues> data;                // Transactions data
    public HashMap<Long, String> syncIdByCompany;
    public HashMap<String, String> syncIdByAccount;

    public SMS() {
    }

    public SMS(ContentValues cv) throws Exception {
        super(cv);
    }

    /**
     * The inbox _id fills both id and lid; date arrives in millis, so 1700000000123 becomes
     * 1700000000.
     */
    public SMS(Cursor cursor) {
        id = cursor.getString(0);
        lid = cursor.getLong(0);
        sender = cursor.getString(1);
        timestamp = cursor.getLong(2) / 1000;
        text = cursor.getString(3);
        init();
    }

    /**
     * The parcel holds the single ContentValues written by writeToParcel.
     */
    private SMS(Parcel parcel) {
        fromContentValues((ContentValues) parcel.readParcelable(null));
    }

    /**
     * Joins the bodies of a multipart message in PDU order; sender and timestamp come from the
     * first PDU that supplies them, and a part whose read throws is reported and adds no text.
     */
    public SMS(Object[] pdus) {
        text = null;
        for (Object pdu : pdus) {
            SmsMessage smsMsg = SmsMessage.createFromPdu((byte[]) pdu);
            String txt = null;
            try {
                if (smsMsg.getOriginatingAddress() != null && (sender == null || sender.length() == 0))
                    sender = smsMsg.getOriginatingAddress();
                if (timestamp == null)
                    timestamp = smsMsg.getTimestampMillis() / 1000;
                txt = smsMsg.getMessageBody();
            } catch (Exception e) {
                DalreTra.reportException(e);
            }
            if (text == null)
                text = txt;
            else if (txt != null)
                text += txt;
        }
        init();
    }

    /**
     * Cheap pre-filter: a message needs a digit and at least one word from the profile's
     * instrument dictionary; an empty or missing dictionary rejects everything.
     */
    public static boolean isTransactionSMS(SMS sms) {
        // text had to have numbers
        if (sms.text == null || !Pattern.compile("[0-9]").matcher(sms.text).find())
            return false;

        // text had to contain at least one word from Instruments dictionary
        HashSet<String> instruments = Profile.getInstrumentWords();
        if (instruments == null || instruments.size() == 0)
            return false;

        boolean hasInstrument = false;
        // Words are runs of characters other than digits, whitespace and the listed punctuation,
        // so "Card*1234 purchase 150.00" yields "card" and "purchase" after lowercasing.
        Matcher m = Pattern.compile("[^\\d\\s\\*\\\\\\+\\[\\]\\-\\^:;,.!@#\u2116%&?|~(){}<>_=/\"'`]+").matcher(sms.text);
        while (m.find()) {
            String word = m.group().toLowerCase();
            if (instruments.contains(word)) {
                hasInstrument = true;
                break;
            }
        }

        return hasInstrument;
    }

    public static boolean isCodeSMS(SMS sms) {
        return parseSmsCode(sms) != null;
    }

    /**
     * The trailing group accepts only non-digits before the end, so the code must be the last
     * digit run and 4 to 6 digits long: "Code 4821." gives "4821", but "Code 4821 valid 5 min"
     * gives null because the last run is "5".
     */
    public static String parseSmsCode(SMS sms) {
        if (sms.text != null) {
            Matcher m = Pattern.compile("^(.*\\D)?([0-9]{4,6})(\\D\\D+?|\\D)?$").matcher(sms.text);
            if (m.find()) {
                return m.group(2);
            }
        }
        return null;
    }

    /**
     * countLimit 0 means no limit; output.offset ends at the next inbox row to read, so a caller
     * can resume from it, while fetchOffset and fetchCount keep the request.
     */
    public static FetchOutput find(int offset, int countLimit, Cancellable cancellable, String selection, String[] selectionArgs, Predicate<SMS> filter) {
        FetchOutput output = new FetchOutput();
        output.offset = offset;
        output.fetchOffset = offset;
        output.fetchCount = countLimit;
        HashMap<String, HashSet<Long>> profilePhones = Profile.getPhones();
        HashMap<String, ArrayList<SMS>> mapSMS = null;
        // Paging stops on cancel, on reaching countLimit, on a null or empty page (a missing
        // READ_SMS permission leaves the cursor null), or after an exception.
        while ((cancellable == null || !cancellable.isCancelled()) && (countLimit == 0 || output.data.size() < countLimit)) {
            Cursor cursor = null;
            try {
                try {
                    if (ZenUtils.checkSelfPermission(DalreTra.getContext(), "android.permission.READ_SMS"))
                        cursor = DalreTra.getContext().getContentResolver()
                                .query(Uri.parse("content://sms/inbox"),
                                        FETCH_COLUMNS, selection, selectionArgs,
                                        "date DESC LIMIT " + String.valueOf(FETCH_LIMIT) + " OFFSET " + String.valueOf(output.offset));
                    if (cursor == null || !cursor.moveToFirst())
                        break;
                    do {
                        // Counts every row examined, including blank and filtered ones, so the
                        // next page's OFFSET stays aligned with the inbox.
                        output.offset++;
                        SMS sms = new SMS(cursor);
                        if (sms.text == null || sms.text.length() == 0)
                            continue;
                        // check if we know the sender
                        boolean senderOk = false;
                        // Keys are compared with the sender as init normalised it: trimmed and
                        // lowercased.
                        if (profilePhones != null && profilePhones.containsKey(sms.sender)) {
                            senderOk = true;
                        }
                        if (!senderOk) {
                            // unknown sender: keep only messages that look like transactions
                            if (isTransactionSMS(sms) && (filter == null || filter.apply(sms)))
                                output.data.add(sms);
                            continue;
                        }
                        sms.setFlag(FLAG_SENDER_OK);
                        // Identical texts share a hash and so a group, which makes a repeated
                        // notification be parsed once.
                        sms.bankId = ZenUtils.md5(sms.text);
                        if (filter != null && !filter.apply(sms)) {
                            continue;
                        }
                        if (mapSMS == null)
                            mapSMS = new HashMap<>();
                        ArrayList<SMS> sameSMS = mapSMS.get(sms.bankId);
                        if (sameSMS == null) {
                            sameSMS = new ArrayList<>();
                            mapSMS.put(sms.bankId, sameSMS);
                        }
                        sameSMS.add(sms);
                        // Flushing at FETCH_LIMIT groups keeps checkTransactions at most 200 bound
                        // parameters.
                        if (mapSMS.size() >= FETCH_LIMIT) {
                            getTransactions(mapSMS);
                            mapSMS = null;
                        }
                        // Grouped objects are the same references stored here, so a later flush
                        // updates the output in place.
                        output.data.add(sms);
                    }
                    while ((cancellable == null || !cancellable.isCancelled())
                            && (countLimit == 0 || output.data.size() < countLimit)
                            && cursor.moveToNext());
                } catch (Exception ex) {
                    DalreTra.reportException(ex);
                    // Any failure reports the error and ends paging with whatever was collected.
                    break;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // On cancel the last partial groups stay unprocessed, carrying only FLAG_SENDER_OK.
        if ((cancellable == null || !cancellable.isCancelled())
                && mapSMS != null)
            getTransactions(mapSMS);
        return output;
    }

    /**
     * Scans newest first and returns the date of the (threshold+1)-th transaction-like message:
     * with threshold 2 the loop breaks at the third match; with fewer matches it returns the
     * oldest one seen, or null when there are none or no permission.
     */
    public static Date findDateOfLastTransaction(int threshold) {
        Date result = null;
        Cursor cursor = null;
        try {
            try {
                if (ZenUtils.checkSelfPermission(DalreTra.getContext(), "android.permission.READ_SMS"))
                    cursor = DalreTra.getContext().getContentResolver()
                            .query(Uri.parse("content://sms/inbox"),
                                    FETCH_COLUMNS, null, null,
                                    "date DESC, _id ASC");
                if (cursor == null)
                    return null;
                int num_transactions = 0;
                while (cursor.moveToNext()) {
                    SMS sms = new SMS(cursor);
                    if (isTransactionSMS(sms)) {
                        if (isTransactionSMS(sms)) {
                            // Back to millis for Date.
                            result = new Date(sms.timestamp * 1000);
                            num_transactions++;
                        }
                        if (num_transactions > threshold) {
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                DalreTra.reportException(ex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Links groups whose hash is a bank ID of a transaction with a null state, removing each
     * linked group from the map.
     */
    public static void checkTransactions(HashMap<String, ArrayList<SMS>> mapSMS) {
        if (mapSMS != null && mapSMS.size() != 0) {
            ArrayList<String> listBankId = new ArrayList<>();
            listBankId.addAll(mapSMS.keySet());
            // Added twice because the same key list fills both IN lists; three keys give six
            // parameters for two lists of three placeholders.
            listBankId.addAll(mapSMS.keySet());
            String[] params = listBankId.toArray(new String[listBankId.size()]);
            String txt = WorkWithDataBase.makeSqlPlaceholders(mapSMS.size());

            String sql = "SELECT incomeBankID, outcomeBankID, id FROM `transaction`"
                    + " WHERE state IS NULL"
                    + " AND (incomeBankID IN (" + txt + ")"
                    + " OR outcomeBankID IN (" + txt + "))";


            Cursor cursor = null;
            try {
                cursor = WorkWithDataBase.getDb().rawQuery(sql, params);
                while (cursor.moveToNext()) {
                    String bankId1 = cursor.getString(0);
                    String bankId2 = cursor.getString(1);
                    String id = cursor.getString(2);
                    // A row can match on either column; SQL IN never matches NULL, so at least one
                    // value is non-null and the other is filled from it.
                    if (bankId1 == null)
                        bankId1 = bankId2;
                    else if (bankId2 == null) {
                        bankId2 = bankId1;
                    }
                    setTransaction(mapSMS, bankId1, id);
                    // Both IDs are applied only when they differ, as a transfer can carry one on
                    // each side.
                    if (!bankId2.equals(bankId1))
                        setTransaction(mapSMS, bankId2, id);
                }
            } catch (Exception ex) {
                DalreTra.reportException(ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * After checkTransactions the map holds only groups with no stored transaction.
     */
    protected static void getTransactions(HashMap<String, ArrayList<SMS>> mapSMS) {
        checkTransactions(mapSMS);
        if (mapSMS.size() == 0)
            return;
        for (ArrayList<SMS> listSMS : mapSMS.values()) {
            SMS sms1 = null;
            for (SMS sms2 : listSMS) {
                if (sms1 == null) {
                    sms1 = sms2;
                    try {
                        // Only the first message of a group is parsed; a parse failure is reported
                        // and its status is still copied to the duplicates.
                        SMSParser.parseData(sms2, null);
                    } catch (Exception ex) {
                        DalreTra.reportException(ex);
                    }
                } else {
                    // Duplicates share the first message's sync maps by reference, not as copies.
                    sms2.status = sms1.status;
                    sms2.syncIdByAccount = sms1.syncIdByAccount;
                    sms2.syncIdByCompany = sms1.syncIdByCompany;
                }
                // Every message in an unmatched group ends with parsed 0 and no transaction ID.
                sms2.parsed = 0;
                sms2.transaction = null;
            }
        }
    }

    /**
     * Marks each message of the group as format and account OK and linked to id; a key already
     * removed by an earlier row is ignored.
     */
    protected static void setTransaction(HashMap<String, ArrayList<SMS>> mapSMS, String bankId, String id) {
        List<SMS> listSMS = mapSMS.get(bankId);
        if (listSMS != null) {
            for (SMS sms2 : listSMS) {
                sms2.setFlag(FLAG_ACCOUNT_OK | FLAG_FORMAT_OK);
                sms2.parsed = 1;
                sms2.transaction = id;
            }
            mapSMS.remove(bankId);
        }
    }

    /**
     * Collapses line breaks to spaces so the single-line regexes see the whole text; a blank
     * sender becomes null.
     */
    private void init() {
        if (text != null)
            text = text.replaceAll("(\\n|\\r)+", " ");
        if (sender != null) {
            sender = sender.trim().toLowerCase();
            if (sender.length() == 0)
                sender = null;
        }
    }

    public static String getSQLTable() {
        return "sms_table";
    }

    /**
     * Positions are fixed: transaction is read from column 5 and parsed from column 6.
     */
    @Override
    public void fromCursor(Cursor c) {
        id = readCursor(String.class, c, 0);
        sender = readCursor(String.class, c, 1);
        text = readCursor(String.class, c, 2);
        timestamp = readCursor(Long.class, c, 3);
        status = readCursor(Integer.class, c, 4);
        parsed = readCursor(Integer.class, c, 6);
        transaction = readCursor(String.class, c, 5);
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        id = cvGet(String.class, cv, "id");
        sender = cvGet(String.class, cv, "sender");
        text = cvGet(String.class, cv, "text");
        timestamp = cvGet(Long.class, cv, "time_stamp");
        status = cvGet(Integer.class, cv, "status");
        parsed = cvGet(Integer.class, cv, "parsed");
        transaction = cvGet(String.class, cv, "transaction");
    }

    /**
     * Eight keys including an empty log; bankId, data and the sync maps are not stored.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues(8);
        cvPut(cv, "id", this.id);
        cvPut(cv, "sender", this.sender);
        cvPut(cv, "text", this.text);
        cvPut(cv, "time_stamp", this.timestamp);
        cvPut(cv, "status", this.status);
        cvPut(cv, "transaction", this.transaction);
        cvPut(cv, "parsed", this.parsed);
        cvPut(cv, "log", "");
        return cv;
    }

    /**
     * A null status counts as 0 in all three flag helpers.
     */
    public void setFlag(int val) {
        if (status == null)
            status = 0;
        status |= val;
    }

    public void dropFlag(int val) {
        if (status == null)
            status = 0;
        status &= ~val;
    }

    /**
     * True only if all bits of val are set: status 0x0003 checked against 0x0006 gives false.
     */
    public Boolean checkFlag(int val) {
        if (status == null)
            status = 0;
        return (status & val) == val;
    }

    /**
     * Checks in priority order, so status 0x0007 with parsed 0 gives sms_notParsed and any parsed
     * message gives sms_parsed regardless of flags.
     */
    public int getStatusText() {
        return parsed > 0 ? R.string.sms_parsed :
                !checkFlag(SMS.FLAG_SENDER_OK) ? R.string.sms_noSender :
                        !checkFlag(SMS.FLAG_FORMAT_OK) ? R.string.sms_noFormat :
                                !checkFlag(SMS.FLAG_ACCOUNT_OK) ? R.string.sms_noAccount :
                                        checkFlag(SMS.FLAG_ACCOUNT_DISABLED) ? R.string.sms_parsingDisabled :
                                                R.string.sms_notParsed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the toContentValues fields survive a parcel round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ContentValues cv = toContentValues();
        dest.writeParcelable(cv, 0);
    }

    @Override
    public void writeToJSON(JsonGenerator out) throws Exception {

    }

    public static final Creator<SMS> CREATOR = new Creator<SMS>() {
        @Override
        public SMS createFromParcel(Parcel parcel) {
            return new SMS(parcel);
        }

        @Override
        public SMS[] newArray(int size) {
            return new SMS[size];
        }
    };

    /**
     * Reads every message after dateFrom (millis against the inbox date column) with no limit,
     * walks the list backwards so the result is oldest first, and keeps fully matched, enabled,
     * unlinked ones; an empty result records the current time in the profile.
     */
    public static ArrayList<SMS> getLastUnrecognized(Date dateFrom) {
        FetchOutput fetchOutput = SMS.find(0, 0, null, "date > " + dateFrom.getTime(), null, null);
        ArrayList<SMS> result = new ArrayList<>();
        for (int i = fetchOutput.data.size() - 1; i >= 0; i--) {
            SMS sms = fetchOutput.data.get(i);
            if (sms.checkFlag(SMS.FLAG_SENDER_OK) && sms.checkFlag(SMS.FLAG_FORMAT_OK) && sms.checkFlag(SMS.FLAG_ACCOUNT_OK) && !sms.checkFlag(SMS.FLAG_ACCOUNT_DISABLED) && sms.parsed == 0)
                result.add(sms);
        }
        if (result.size() == 0) {
            Profile.setLastUnrecognizedSmsParsingDate(new Date());
        }
        return result;
    }

    /**
     * Result of find: offset is the resume position, while fetchOffset and fetchCount echo the
     * request.
     */
    public static class FetchOutput {
        public ArrayList<SMS> data = new ArrayList<>();
        public int offset;
        public int fetchOffset;
        public int fetchCount;
    }
}
