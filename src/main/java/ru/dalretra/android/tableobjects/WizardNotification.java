/*
 * Defines setup-wizard notifications whose calculate methods decide, after the base class's own
 * calculation, whether each step is done. scheduleNotifications seeds fixed rows into the
 * notification table. The users, accounts, planned and transactions subclasses set completed from
 * profile or database state. The two import subclasses instead build an ordered map of companies
 * the user could still connect, putting the prioritized company ids first.
 */
package ru.dalretra.android.tableobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.zenplugin.ZenPlugin;
import ru.dalretra.android.zenplugin.ZenPluginHandler;

public abstract class WizardNotification extends Notification {
	private static final int COMPANY_COUNT = 2;
	/**
	 * Fixed company order used to rank companies at the front of both import maps.
	 */
	private static final Long[] COMPANY_PRIORITIES = new Long[]{4624L,
																4637L,
																4902L};
	
	public WizardNotification(String lid, int type) {
		super(lid, type);
	}
	
	/**
	 * Null until calculate runs; TransactionsNotification and ActualizationNotification always set
	 * it to false.
	 */
	public Boolean 						completed;
	
	/**
	 * Rows are inserted in sequence. A SQLiteConstraintException from any insert is swallowed and
	 * ends the sequence.
	 */
	public static void scheduleNotifications() {
		final SQLiteDatabase db = WorkWithDataBase.getDb();
		try {
			db.execSQL("INSERT INTO notification (id, type) VALUES ('f29fdde4-5a1d-475c-bad5-ae21a06e974c', 10);");
			db.execSQL("INSERT INTO notification (id, type) VALUES ('e29fdde4-5a1d-475c-bad5-ae21a06e974c', 15);");
			db.execSQL("INSERT INTO notification (id, type) VALUES ('fd7bc678-f91b-402f-8d7c-d59594ecca43', 20);");
			db.execSQL("INSERT INTO notification (id, type) VALUES ('ad7bc678-f91b-402f-8d7c-d59594ecca43', 2);");
			db.execSQL("INSERT INTO notification (id, type) VALUES ('bd7bc678-f91b-402f-8d7c-d59594ecca43', 3);");
		} catch (SQLiteConstraintException e) {
			// Suppress exception. Valid case when notification currently exists.
		}
	}

	public static class UsersNotification extends WizardNotification {
		public UsersNotification(String lid, int type) {
			super(lid, type);
		}
		@Override
		public void calculate() {
			super.calculate();
			// Done once the profile holds more than one user.
			completed = Profile.getUsers().size() > 1;
		}
	}
	
	public static class AccountsNotification extends WizardNotification {
		public AccountsNotification(String lid, int type) {
			super(lid, type);
		}
		@Override
		public void calculate() {
			super.calculate();
			// Done once more than two accounts exist.
			completed = Profile.accounts.size() > 2;
		}
	}
	
	public static class ImportNotification extends WizardNotification {
		public ImportNotification(String lid, int type) {
			super(lid, type);
		}
		/**
		 * Insertion order is meaningful: companies present in the user's set come first in
		 * supported order, then the remaining supported ids.
		 */
		public LinkedHashMap <Long, Company>	companies;
		@Override
		public void calculate() {
			super.calculate();
			
			companies = new LinkedHashMap<Long, Company>();
			LongSparseArray<Company> _companies = Profile.getUserCompanies();
			if (_companies == null)
				_companies = Profile.getUserCompanies();
			// The supported list starts with COMPANY_PRIORITIES and is followed by each plugin's
			// company not already in it. If fetching plugins throws, calculate returns and leaves
			// companies empty.
			ArrayList<Long> companiesListSupported = new ArrayList<Long>();
			try {
			    Collections.addAll(companiesListSupported, COMPANY_PRIORITIES);
			    ArrayList<ZenPlugin> availablePlugins = ZenPluginHandler.fetchAvailablePlugins();
			    for (ZenPlugin plugin : availablePlugins) {
			    	if (!companiesListSupported.contains(plugin.manifest.company)) {
				    	companiesListSupported.add(plugin.manifest.company);
			    	}
			    }
			} catch (Exception ex) {
				return;
			}
			
			
			// Each account row removes companies that already have that account's company id or
			// are not supported. Removal happens only when the query returns at least one row.
			if (_companies != null) {
				Cursor cursor = null;
				try {
					final String sql = "SELECT company FROM `account`";
					cursor = WorkWithDataBase.getDb().rawQuery(sql, null);
					if(cursor.moveToFirst()) {
						do {
		            		// Walking indexes downward keeps removals from shifting entries that
		            		// have not yet been visited.
		            		for (int i = _companies.size() - 1; i >= 0; i -- ) {
		            			final Company company = _companies.get(_companies.keyAt(i));
		            			// Drop companies that already have accounts or aren't supported
		            			if (company.lid.equals(readCursor(Long.class, cursor, 0)) || !companiesListSupported.contains(company.lid))
		            				_companies.remove(company.lid);
		            			}
		            		} while(cursor.moveToNext());
		            }
				} catch (Exception ex) {}

				finally {
					if (cursor != null)
						cursor.close();
				}

			} else {
				_companies = new LongSparseArray<Company>();
			}
			
			// Entries are moved in supported-list order, so the priority companies the user still
			// has come first.
			for (Long lid : companiesListSupported) {
				if ( _companies.indexOfKey(lid) >= 0 ) {
					companies.put(lid, _companies.get(lid));
					_companies.delete(lid);
				}
			}

			// Every supported id still missing gets a new Company(lid). Example: supported 4624,
			// 4637, 4902 and plugin 5000, with remaining user companies {4637}, gives the order
			// 4637, 4624, 4902, 5000.
			try {
				for (Long lid : companiesListSupported) {
					if (!companies.containsKey(lid)) {
						companies.put(lid, new Company(lid));
					}
				}
			} catch (Exception ex) {}
			
		}
	}

	public static class ImportSMSNotification extends WizardNotification {
		public ImportSMSNotification(String lid, int type) {
			super(lid, type);
		}
		public LinkedHashMap <Long, Company>	companies;
		@Override
		public void calculate() {
			super.calculate();

			companies = new LinkedHashMap<Long, Company>();

			LongSparseArray<Company> _companies = Profile.getUserCompanies();
			// When the user has no companies, companies stays empty.
			if (_companies != null && _companies.size() > 0) {
				Cursor cursor = null;
				try {
					final String sql = "SELECT company FROM `account`";
					cursor = WorkWithDataBase.getDb().rawQuery(sql, null);
					if(cursor.moveToFirst()) {
						do {
							// Removes companies whose id equals the current account row's company.
							for (int i = 0; i < _companies.size(); i++ ) {
								final Company company = _companies.get(_companies.keyAt(i));
								// Drop companies that already have accounts
								if (company.lid.equals(readCursor(Long.class, cursor, 0)))
									_companies.remove(company.lid);
							}
						} while ( cursor.moveToNext());
					}
				} catch (Exception ex) {}

				finally {
					if (cursor != null)
						cursor.close();
				}

				// Priority companies that are present go first, in COMPANY_PRIORITIES order, and
				// are deleted from the sparse array.
				for (Long lid : COMPANY_PRIORITIES) {
					if ( _companies.indexOfKey(lid) >= 0 ) {
						companies.put(lid, _companies.get(lid));
						_companies.delete(lid);
					}
				}
				// The rest follow in LongSparseArray key order, which is ascending by id.
				for (int i = 0; i < _companies.size(); i++) {
					companies.put(_companies.keyAt(i), _companies.get(_companies.keyAt(i)));
				}
			}
		}
	}
	
	public static class PlannedNotification extends WizardNotification {
		public PlannedNotification(String lid, int type) {
			super(lid, type);
		}
		@Override
		public void calculate() {
			super.calculate();
			Cursor cursor = null;
			String accounts = Profile.getUserAccountsString(); 
			// accounts is placed directly after IN, so it must already be a parenthesized SQL list.
			String sql = "SELECT count(*) FROM `reminderMarker` WHERE state = 'planned' AND (incomeAccount IN " + accounts + " OR outcomeAccount IN " + accounts + ")";
			try {
				cursor = WorkWithDataBase.getDb().rawQuery(sql, null);
				cursor.moveToFirst();
				// Done when at least one such marker exists. On an error it is reported and
				// completed keeps its previous value.
				completed = cursor.getInt(0) > 0;
			} 
			catch (Exception ex) 
				{ DalreTra.reportException(ex);}
			finally 
				{ if (cursor != null)
					cursor.close(); 
				}
		}
	}

	public static class TransactionsNotification extends WizardNotification {
		public TransactionsNotification(String lid, int type) {
			super(lid, type);
		}
		@Override
		public void calculate() {
			super.calculate();
			completed = Boolean.FALSE;
		}
	}
	
	public static class ActualizationNotification extends WizardNotification {
		public ActualizationNotification(String lid, int type) {
			super(lid, type);
		}
		@Override
		public void calculate() {
			super.calculate();
			completed = Boolean.FALSE;
		}
	}
	
}
