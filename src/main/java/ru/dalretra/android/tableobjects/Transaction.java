/*
 * Maps a money transaction between SQLite rows of the `transaction` table, ContentValues and JSON,
 * adding transaction-only fields on top of what the parent class handles: location, op amounts and
 * instruments, bank IDs, created and imported timestamps, reminder marker, mcc and the deleted
 * state. ContentValues and JSON conversions call the parent first and then add their own keys.
 * Cursor reading instead fills every field itself by fixed column position. Static helpers find
 * the earliest live transaction date, build correction and default transactions, and normalize
 * incoming import records before they are stored.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.core.JsonGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

public class Transaction extends MoneyOperation {

	/**
	 * fromCursor reads by positions that follow this order. Indices 6, 9, 21, 22 and 24 are not
	 * read there, so inserting or reordering entries shifts every later index.
	 */
	protected static String[] columns = { "id", "changed", "comment", "date",
			"income", "incomeAccount", "incomeInstrument", "outcome",
			"outcomeAccount", "outcomeInstrument", "latitude", "longitude",
			"opIncome", "opIncomeInstrument", "opOutcome", "opOutcomeInstrument",
			"payee", "merchant", "incomeBankID", "outcomeBankID", "tag", "type_income", "type_outcome", "payee_original", "imported",
			"user", "created", "reminderMarker", "mcc", "state" };
	public Double latitude;
	public Double longitude;
	public BigDecimal opIncome;
	public Long opIncomeInstrument;
	public BigDecimal opOutcome;
	public Long opOutcomeInstrument;
	public String incomeBankID;
	public String outcomeBankID;
	public String originalPayee;
	public Long imported;
	public String reminderMarker;

	public Long created;
	public Integer mcc;

	public Transaction(String id) throws Exception {
		super(id);
	}

	public Transaction(ContentValues contentValues) throws Exception {
		super(contentValues);
	}

	public Transaction() {
		super();
	}

	@Override
	public void fromCursor(Cursor c) throws Exception {
		// The cursor must return columns in the order of the columns array. The date column holds
		// a "yyyy-MM-dd" string that is parsed into a Date.
		id = readCursor(String.class, c, 0);
		changed = readCursor(Long.class, c, 1);
		comment = readCursor(String.class, c, 2);
		date = new Date(ZenDate.parse(readCursor(String.class, c, 3), "yyyy-MM-dd"));
		income = readCursor(BigDecimal.class, c, 4);
		incomeAccount = readCursor(String.class, c, 5);
		outcome = readCursor(BigDecimal.class, c, 7);
		outcomeAccount = readCursor(String.class, c, 8);
		latitude = readCursor(Double.class, c, 10);
		longitude = readCursor(Double.class, c, 11);
		opIncome = readCursor(BigDecimal.class, c, 12);
		opIncomeInstrument = readCursor(Long.class, c, 13);
		opOutcome = readCursor(BigDecimal.class, c, 14);
		opOutcomeInstrument = readCursor(Long.class, c, 15);
		payee = readCursor(String.class, c, 16);
		merchant = readCursor(String.class, c, 17);
		incomeBankID = readCursor(String.class, c, 18);
		outcomeBankID = readCursor(String.class, c, 19);
		setTags(readCursor(String.class, c, 20));
		originalPayee = readCursor(String.class, c, 23);
		user = readCursor(Long.class, c, 25);
		created = readCursor(Long.class, c, 26);
		reminderMarker = readCursor(String.class, c, 27);
		mcc = readCursor(Integer.class, c, 28);
		state = readCursor(String.class, c, 29);
		// A whitespace-only payee or comment, such as "  ", becomes null so it is treated the same
		// as an absent value.
		if(payee != null && payee.trim().length() == 0) payee = null;
		if(comment != null && comment.trim().length() == 0) comment = null;
	}

	@Override
	public void fromContentValues(ContentValues c) {
		super.fromContentValues(c);
		created = cvGet(Long.class, c, "created");
		originalPayee = cvGet(String.class, c, "payee_original");
		imported = cvGet(Long.class, c, "imported");
		opIncome = cvGet(BigDecimal.class, c, "opIncome");
		opIncomeInstrument = cvGet(Long.class, c, "opIncomeInstrument");
		opOutcome = cvGet(BigDecimal.class, c, "opOutcome");
		opOutcomeInstrument = cvGet(Long.class, c, "opOutcomeInstrument");
		latitude = cvGet(Double.class, c, "latitude");
		longitude = cvGet(Double.class, c, "longitude");
		reminderMarker = cvGet(String.class, c, "reminderMarker");
		incomeBankID = cvGet(String.class, c, "incomeBankID");
		outcomeBankID = cvGet(String.class, c, "outcomeBankID");
		mcc = cvGet(Integer.class, c, "mcc");
		state = cvGet(String.class, c, "state");
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues result = super.toContentValues();
		// created is filled once with the current Unix timestamp and kept on the object, so later
		// saves reuse the same value.
		if (created == null)
			created = ZenDate.getUnixTimestamp();
		cvPut(result, "payee_original", originalPayee);
		cvPut(result, "created", created);
		cvPut(result, "imported", imported);
		cvPut(result, "opIncome", opIncome);
		cvPut(result, "opOutcome", opOutcome);
		cvPut(result, "opIncomeInstrument", opIncomeInstrument);
		cvPut(result, "opOutcomeInstrument", opOutcomeInstrument);
		cvPut(result, "incomeBankID", incomeBankID);
		cvPut(result, "outcomeBankID", outcomeBankID);
		cvPut(result, "reminderMarker", reminderMarker);
		cvPut(result, "latitude", latitude);
		cvPut(result, "longitude", longitude);
		cvPut(result, "mcc", mcc);
		// Only the exact value "deleted" is stored; any other state string is written as null.
		cvPut(result, "state", "deleted".equals(state) ? "deleted" : null);
		return result;
	}

	public static String getSQLTable() {
		return "transaction";
	}

	@SuppressWarnings({ "deprecation" })
	public static Date getMinDate(String where) {
		Date result = null;
		Cursor c = null;
		try {
			// Only rows with a null state count. A non-empty where fragment is appended in
			// parentheses, e.g. "incomeAccount = 'a'" gives "... WHERE state IS NULL AND
			// (incomeAccount = 'a')".
			String sql = "SELECT min(date) FROM `transaction` WHERE state IS NULL";
			if(where != null && where.length() > 0)
				sql += " AND (" + where + ")";
			SQLiteDatabase db = WorkWithDataBase.getDb();
			c = db.rawQuery(sql, null);
			// Returns null when there is no row; any error is reported and also yields null.
			if (c.moveToFirst()) {
				result = ObjectTable.readCursor(Date.class, c, 0);
			}
		} catch (Exception e) {
			DalreTra.reportException(e);
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}

	public static Transaction getCorrection(String account, Date date,
			BigDecimal amount) {
		Transaction result = null;
		// Returns null for zero and for magnitudes below 0.01, such as 0.004. For -25.50 the
		// result has income 0 and outcome 25.50, with the same account on both sides.
		if (amount.signum() != 0) {
			BigDecimal minMoney = new BigDecimal("0.01");
			if (minMoney.compareTo(amount.abs()) <= 0) {
				result = new Transaction();
				result.date = date == null ? new Date() : date;
				result.user = Profile.getUserId();
				result.income = amount.signum() > 0 ? amount : BigDecimal.ZERO;
				result.incomeAccount = account;
				result.outcomeAccount = account;
				result.outcome = amount.signum() < 0 ? amount.abs()
						: BigDecimal.ZERO;
				result.comment = ZenUtils.getString(R.string.tag_correctionComment);
				result.tag.add(Profile.getCorrectionTagId());
			}
		}
		return result;
	}

	public static ContentValues onBeforeImportObject(SQLiteDatabase db,
			ObjectTable.Context context, ContentValues cv) throws Exception {
		// Import data names this field originalPayee. It is renamed to payee_original, and the
		// literal string "null" drops the value while still removing the old key.
		String originalPayee = cv.getAsString("originalPayee");
		if (originalPayee != null) {
			if (!originalPayee.equals("null"))
				cv.put("payee_original", originalPayee);
			cv.remove("originalPayee");
		}
		// A missing created falls back to changed, then to the current timestamp.
		if (!cv.containsKey("created")) {
			if (cv.containsKey("changed"))
				cv.put("created", cv.getAsString("changed"));
			else
				cv.put("created", ZenDate.getUnixTimestamp());
		}
		// The boolean deleted flag becomes state "deleted" or null, with a missing flag counted as
		// false; the flag itself is then removed.
		cvPut(cv, "state", ZenUtils.notNull(
				cvGet(Boolean.class, cv, "deleted"), false) ? "deleted" : null);
		cv.remove("deleted");
		Cursor c = null;
		try {
			String sql = "SELECT id FROM `transaction` WHERE id = ?";
			c = db.rawQuery(sql, new String[] { String.valueOf(cv.getAsString("id")) });
			// An existing row puts its id in _id. A new record gets the string "null" and an
			// imported timestamp, so imported is set only on first arrival.
			if (c.moveToFirst()) {
				cv.put("_id", c.getString(0));
			} else {
				cv.put("_id", "null");
				cv.put("imported", ZenDate.getUnixTimestamp());
			}
		} finally {
			if (c != null)
				c.close();
		}
		addCachedFields(cv);
		return cv;
	}

	@Override
	protected void onBeforeSave(ContentValues cv) throws Exception {
		// For debt and lend types the four op fields are written as the string "null" before
		// saving.
		if (MoneyObject.Direction.debt.equals(getType()) ||
				MoneyObject.Direction.lend.equals(getType())) {
			cv.put("opIncome", "null");
			cv.put("opIncomeInstrument", "null");
			cv.put("opOutcome", "null");
			cv.put("opOutcomeInstrument", "null");
		}
	}

	public static Transaction getDefault(MoneyObject.Direction direction) {
		return getDefault(direction, null);
	}

	/**
	 * The first most-active account goes on both sides, while a transfer takes the second account
	 * as income if there is one. An explicit accountId, or else the profile default, then
	 * overrides both sides, or only outcome for a transfer. For example, a transfer with accounts
	 * [A, B] and default D gives outcome D and income B.
	 */
	public static Transaction getDefault(MoneyObject.Direction direction,
			@Nullable String accountId) {
		ArrayList<Account> accounts = Account.getMostActiveAccounts();
		Transaction result = new Transaction();
		if (accounts != null && accounts.size() > 0) {
			result.outcomeAccount = accounts.get(0).id;
			if (direction != MoneyObject.Direction.transfer) {
				result.incomeAccount = result.outcomeAccount;
			} else {
				if (accounts.size() > 1)
					result.incomeAccount = accounts.get(1).id;
			}
		}
		String defaultAccountId;
		if (accountId != null)
			defaultAccountId = accountId;
		else
			defaultAccountId = Profile.getDefaultAccountId();
		if (defaultAccountId != null) {
			if (!MoneyObject.Direction.transfer.equals(direction)) {
				result.incomeAccount = defaultAccountId;
				result.outcomeAccount = defaultAccountId;
			} else {
				result.outcomeAccount = defaultAccountId;
			}
		}
		// Amounts start at zero and the date is the current moment.
		result.outcome = BigDecimal.ZERO;
		result.income = BigDecimal.ZERO;
		result.date = new Date();
		return result;
	}

	@Override
	public void writeToJSON(JsonGenerator g) throws Exception {
		super.writeToJSON(g);
		// For export, created falls back to changed, and the assigned value stays on the object.
		if (created == null)
			created = changed;
		jsonPut(g, "created", created);
		jsonPut(g, "latitude", latitude);
		jsonPut(g, "longitude", longitude);
		jsonPut(g, "opIncome", opIncome);
		jsonPut(g, "opIncomeInstrument", opIncomeInstrument);
		jsonPut(g, "opOutcome", opOutcome);
		jsonPut(g, "opOutcomeInstrument", opOutcomeInstrument);
		jsonPut(g, "incomeBankID", incomeBankID);
		jsonPut(g, "outcomeBankID", outcomeBankID);
		// An empty originalPayee is written as null.
		jsonPut(g, "originalPayee",
				originalPayee == null || originalPayee.length() == 0 ? null
						: originalPayee);
		jsonPut(g, "reminderMarker", reminderMarker);
		jsonPut(g, "mcc", mcc);
		// State is exported as a boolean deleted flag, the reverse of onBeforeImportObject.
		jsonPut(g, "deleted", "deleted".equals(state));
	}

	public boolean isRequired() {
		final Tag firstTag = getFirstTag();
		// True when there is no first tag or its required flag is unset; only an explicit false
		// makes the transaction not required.
		return firstTag == null || firstTag.required == null || firstTag.required;
	}

	public Date getDate() {
		return date;
	}

    @Nullable
    public String getState() {
		return state;
    }
}
