/*
 * Models one user row and converts it between a database cursor, ContentValues and JSON. The
 * paid-until time is stored twice: as plain paidTill and as paidTillStr, which is encrypted with a
 * key built from the user id, and only the encrypted copy is read back. The balance methods go
 * through Profile.accounts and keep only accounts whose role is null or equals this user's lid.
 * setCurrency saves the user first and then the profile's debt account, so both records end up
 * with the same currency.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

public class User extends ObjectTable
{
	public static final int EVENT_CODE = 10002;
	
	public 			Long	currency;	// валюта пользователя
	public 			Long	parent;		// родительский пользователь
	public 			String	country;
	public 			String	login;
	public 			String	subscription;
	public 			Long	paidTill;
	
	/**
	 * fromCursor reads by position in this order: 0 id, 1 country, 2 login, 3 currency, 4 changed,
	 * 6 parent, 7 countryCode, 8 paidTillStr, 9 subscription. Reordering the array would make it
	 * read the wrong fields.
	 */
	protected static String[] columns = {"id", "country", "login", "currency", "changed", "paidTill", "parent", "countryCode", "paidTillStr", "subscription"};

	/**
	 * True only when no subscription is named and paidTill is still in the future. For example,
	 * subscription null and paidTill one day ahead gives true, while any non-null subscription
	 * gives false.
	 */
	public boolean hasTestSubscription() {
		return subscription == null && paidTill != null && paidTill > ZenDate.getUnixTimestamp();
	}

	/**
	 * The key is the fixed prefix followed by the user id, so each user's value encrypts
	 * differently. The result is null if either argument is null or if encryption throws; the
	 * exception is reported, not rethrown.
	 */
	public static String encryptPaidTill(Long userId, Long value) {
		String res = null;
		if (userId != null && value != null) {
			try {
				res = ZenUtils.encrypt(value.toString(), "zm_paid_till_" + userId.toString());
			} catch (Exception ex) {
				DalreTra.reportException(ex);
			}
		}
		return res;
	}

	/**
	 * Reverses encryptPaidTill using the same per-user key. The result is null on null input, on a
	 * decryption failure, or when the decrypted text is not a number, because Long.valueOf then
	 * throws into the same catch.
	 */
	public static Long decryptPaidTill(Long userId, String value) {
		Long res = null;
		if (userId != null && value != null) {
			try {
				res = Long.valueOf(ZenUtils.decrypt(value, "zm_paid_till_" + userId.toString()));
			} catch (Exception ex) {
				DalreTra.reportException(ex);
			}
		}
		return res;
	}

	public static String getSQLTable() {
		return "user";
	}

	public static ArrayList<User> loadAll() throws Exception {
		return  loadAll(User.class);
	}

	/**
	 * Builds paidTillStr from the incoming plain paidTill and id, so an imported row carries the
	 * encrypted copy that fromCursor and fromContentValues read.
	 */
	public static ContentValues onBeforeImportObject(SQLiteDatabase db, Context context, ContentValues cv) throws Exception {
		final Long userId = ObjectTable.cvGet(Long.class, cv, "id");
		final Long paidTill = ObjectTable.cvGet(Long.class, cv, "paidTill");
		ObjectTable.cvPut(cv, "paidTillStr", encryptPaidTill(userId, paidTill));

		return cv;
	}

	/**
	 * An account with a null role is shared and counts for every user; any other account counts
	 * only when its role equals this user's lid.
	 */
	public ArrayList <Account> getUserAccounts() 					{ ArrayList <Account> l = new ArrayList <Account>();
																	  for (Account a : Profile.accounts.values())
																		  {
																		  if (a.role == null || a.role.equals(lid))
																			  l.add(a);
																		  }
																	  return l;
																	}
	/**
	 * Adds up only inBalance accounts, each converted through getBalance into this user's
	 * currency.
	 */
	public BigDecimal getBalance()									{ BigDecimal balance = BigDecimal.ZERO;
																	  for (Account a : getUserAccounts())
																		  if (a.inBalance)
																			  balance = balance.add(a.getBalance(currency));
																	  return balance;
																	}
	/**
	 * A positive balance is added in full. A zero or negative balance on a ccard or checking
	 * account adds its unused credit instead, clamped at zero: limit 1000 with balance -300 adds
	 * 700, and with balance -1200 adds 0. Negative balances on other account types add nothing.
	 */
	public BigDecimal getAvailableMoney()							{ BigDecimal balance = BigDecimal.ZERO; BigDecimal _balance;
																	  for (Account a : getUserAccounts())
																		  if (a.inBalance)
																			  { _balance = a.getBalance(currency);
																	            if (BigDecimal.ZERO.compareTo(_balance) < 0)
																					balance = balance.add(_balance);
																				else
																			    	if (a.hasType("ccard") || a.hasType("checking"))
				  																	  { 
																					    BigDecimal _available = BigDecimal.ZERO;
																						if (a.creditLimit != null && a.creditLimit.signum() > 0)
																							{
																							// remaining credit: limit plus the (non-positive) balance
																							_available = a.creditLimit.add(_balance);
																							if (_available.signum() < 0)
																								_available = BigDecimal.ZERO;
																							}
					  																	balance = balance.add(_available);			
				  																	  }
																			  }
																	  return balance;
																	}
	public Instrument getInstrument() 								{ return Profile.getInstrument(currency); }	
	/**
	 * The user is saved before the debt account is changed. Any exception is reported and
	 * swallowed, so a failure after the first save leaves the user's new currency stored.
	 */
	public void setCurrency(Long currency)							{ 	
																		try { 
																				this.currency = currency;
																				this.changed = ZenDate.getUnixTimestamp();
						  														this.saveNow();	
																				Account a = Profile.getAccount(Profile.getDebtAccountId()); 
																				a.setInstrument(currency);
																				a.saveNow();
																			}
																			catch(Exception e) 
																				{ DalreTra.reportException(e); }
																	}
	/**
	 * paidTill is decrypted from the encrypted column 8, not read from the plain column. When
	 * countryCode is null, the country falls back to the company country looked up by the id in
	 * column 1.
	 */
	@Override 
	public void fromCursor(Cursor c) throws Exception 				{ login = 				ObjectTable.readCursor(String.class, 	c, 2);
																	  country = 			ObjectTable.readCursor(String.class, 	c, 7);
																	  lid = 				ObjectTable.readCursor(Long.class, 		c, 0);
																	  currency = 			ObjectTable.readCursor(Long.class, 		c, 3);
																	  changed = 			ObjectTable.readCursor(Long.class, 		c, 4);
																	  paidTill = 			decryptPaidTill(lid, ObjectTable.readCursor(String.class, 		c, 8));
																	  subscription = 		ObjectTable.readCursor(String.class,	c, 9);
																	  parent = 				ObjectTable.readCursor(Long.class, 		c, 6);
																	  if (country == null)
																		  country =	Company.getCountry(ObjectTable.readCursor(Long.class, 		c, 1));
																	}	
	@Override
	public ContentValues toContentValues() {
		final ContentValues cv = new ContentValues();
		ObjectTable.cvPut(cv, "id", lid);
		ObjectTable.cvPut(cv, "currency", currency);
		ObjectTable.cvPut(cv, "countryCode", country);
		ObjectTable.cvPut(cv, "login", login);
		ObjectTable.cvPut(cv, "changed", changed);
		ObjectTable.cvPut(cv, "paidTill", paidTill);
		// Both the plain paidTill and its encrypted copy are written. With a null lid or paidTill,
		// the encrypted copy is null.
		ObjectTable.cvPut(cv, "paidTillStr", encryptPaidTill(lid, paidTill));
		ObjectTable.cvPut(cv, "parent", parent);
		ObjectTable.cvPut(cv, "subscription", subscription);

		return cv;
	}

	@Override
	public void fromContentValues(ContentValues cv) {
		login = ObjectTable.cvGet(String.class, cv, "login");
		country = ObjectTable.cvGet(String.class, cv, "countryCode");
		lid = ObjectTable.cvGet(Long.class, cv, "id");
		currency = ObjectTable.cvGet(Long.class, cv, "currency");
		changed = ObjectTable.cvGet(Long.class, cv, "changed");
		// Only the encrypted paidTillStr is used; any plain paidTill in cv is ignored.
		paidTill = decryptPaidTill(lid, ObjectTable.cvGet(String.class, cv, "paidTillStr"));
		parent = ObjectTable.cvGet(Long.class, cv, "parent");
		subscription = ObjectTable.cvGet(String.class, cv, "subscription");
	}

	@Override
	public void writeToJSON(JsonGenerator jg) throws Exception {
		jsonPut(jg, "id", lid);
		jsonPut(jg, "login", login);
		jsonPut(jg, "currency", currency);
		jsonPut(jg, "changed", changed);
		jsonPut(jg, "parent", parent);
		jsonPut(jg, "subscription", subscription);
	}
}
