/*
 * Lists received SMS messages page by page and turns bank SMS into transactions, either one
 * message on tap or in bulk from a chosen start date. Bulk parsing runs on the SMS parser handler
 * thread. It queries the inbox, walks the cursor and parses each message. It pauses on a message
 * whose format is known but whose account is not, showing a dialog fragment; the user's choice
 * resumes the walk with the same SmsCursor. mCursor and mChanged are shared between the parser and
 * main threads and guarded by synchronizing on the fragment. When parsing stops, start balances
 * may be corrected from the balance cache, the list reloads and a sync runs from the earliest
 * saved change.
 */
package ru.dalretra.android.fragments;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextSwitcher;

import de.greenrobot.event.EventBusException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.holders.ProgressListItemViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.sms.SMSParser;
import ru.dalretra.android.sms.SMSService;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.Cancellable;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.SMS;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.widget.TextView;

public class SmsFragment extends ZenFragment {
	// region constants

	private static final int TRANSACTION_LIMIT = 1000;

	// endregion

	// region declarations

	protected HashMap<String, BigDecimal> mBalanceCache = new HashMap<>();
	/**
	 * Sync IDs of messages already offered for account selection in the current bulk run; cleared
	 * at the start of each parseSmsFromDate, so each unknown account is asked about once per run.
	 */
	protected final HashSet<String> mSyncIds = new HashSet<>();
	/**
	 * Earliest change timestamp among transactions saved by parsing, zero meaning none;
	 * onStopParsingFromCursor syncs from it and resets it.
	 */
	protected long mChanged;
	/**
	 * When true, correction transactions only feed the balance cache, and stopParsingFromCursor
	 * later shifts account start balances to match the cache.
	 */
	protected boolean mCorrectStartBalance;
	/**
	 * Cursor of the bulk walk in progress; a walk that finds this pointing elsewhere stops at its
	 * next pause, and onDestroy nulls it.
	 */
	protected SmsCursor mCursor;
	protected TextSwitcher mParseButton;
	protected ListView mSmsList;
	/**
	 * Started on its own thread at creation so the result is usually ready when the user picks
	 * that period; get() blocks until it is.
	 */
	protected FutureTask<Date> mDateOfLastTransactionTask;
	/**
	 * Bank ID of the SMS queued from a tap; further taps on SMS from the same bank are ignored
	 * until showSmsParsingStatus clears it.
	 */
	protected String mSmsBankId;
	protected TextView mInfoView;
	protected SmsAdapter mAdapter;

	// endregion

	// region event handlers

	@SuppressWarnings("unused")
	public void onEventMainThread(DalreTra.Event event) {
		// Only SMS events matter, and the reload is handed to addOnStartListener rather than run
		// directly.
		if (event.code == SMS.EVENT_CODE && mAdapter != null) {
			addOnStartListener(new Runnable() {
				@Override
				public void run() {
					reloadData();
				}
			});
		}
	}

	// endregion

	// region lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.screen_smsList));
		// Date of last transaction in background
		mDateOfLastTransactionTask = new FutureTask<>(new Callable<Date>() {
			@Override
			public Date call() throws Exception {
				return SMS.findDateOfLastTransaction(TRANSACTION_LIMIT);
			}
		});
		// The FutureTask runs on a plain thread, not the parser handler, so it never waits behind
		// SMS parsing.
		new Thread(mDateOfLastTransactionTask).start();
		// load SMS in adapter
		mAdapter = new SmsAdapter();
		// Registering an already registered subscriber throws EventBusException; that case is
		// ignored here.
		try {
			DalreTra.getEventBus().register(this);
		} catch (EventBusException e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister event bus
		DalreTra.getEventBus().unregister(this);
		// Cancel cursor
		synchronized (this) {
			// Nulling mCursor under the lock makes a running walk stop at its next pause; closing
			// goes through the parser handler so it runs after any walk task already queued there.
			if (mCursor != null) {
				final Cursor cursor = mCursor.cursor;
				mCursor = null;
				// Close cursor after stop SMS parsing
				SMSService.getParserHandler().post(new Runnable() {
					@Override
					public void run() {
						// stopParsingFromCursor may already have closed this cursor.
						if (!cursor.isClosed()) {
							cursor.close();
						}
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sms_fragment, container, false);
		// Info label
		mInfoView = (TextView) rootView.findViewById(R.id.info_label);
		// Stays hidden until reloadData's permission check fails.
		mInfoView.setVisibility(View.GONE);
		// Parse button
		mParseButton = (TextSwitcher) rootView.findViewById(R.id.parse_button);
		mParseButton.setInAnimation(AnimationUtils.loadAnimation(inflater.getContext(), R.anim.fade_in));
		mParseButton.setOutAnimation(AnimationUtils.loadAnimation(inflater.getContext(), R.anim.fade_out));
		mParseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Period of parsing SMS
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Calendar calendar = GregorianCalendar.getInstance();
						// Index 0 starts at today's midnight, 1 at midnight seven days back, 2 at
						// midnight one month back; higher indices use the last transaction date.
						// Example: choosing 1 at 15:30 on the 10th starts at 00:00 on the 3rd.
						if (which < 3) {
							// Calculate start date
							calendar.setTime(new Date());
							calendar.set(Calendar.HOUR_OF_DAY, 0);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);
							if (which == 1) {
								calendar.add(Calendar.DAY_OF_MONTH, -7);
							} else if (which == 2) {
								calendar.add(Calendar.MONTH, -1);
							}
							// Parse SMS after this date
							parseSmsFromDate(calendar.getTime());
						} else {
							Date date = null;
							try {
								// Blocks the main thread until the background lookup finishes; on
								// failure the error is reported and nothing is parsed because date
								// stays null.
								date = mDateOfLastTransactionTask.get();
							} catch (Exception e) {
								DalreTra.reportException(e);
							}
							if (date != null) {
								parseSmsFromDate(date);
							}
						}
					}
				};
				// Show dialog for periods
				new AlertDialog.Builder(getLastActivity()).setItems(R.array.sms_parsingPeriods, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Indices 2 and above first go through SubscriptionFragment; the period
						// listener runs only if no purchase is needed or after one completes, with
						// the original dialog and index.
						if (which >= 2) {
							final SubscriptionFragment fragment = new SubscriptionFragment();
							fragment.showInFragmentIfNeeded(SmsFragment.this, true, true, new SubscriptionFragment.OnSubscriptionPurchaseListener() {
								@Override
								public void onSubscriptionPurchaseNeed(boolean needPurchase) {
									if (!needPurchase) {
										listener.onClick(dialog, which);
									}
								}
								@Override
								public void onSubscriptionPurchaseComplete(Long paidTill) {
									listener.onClick(dialog, which);
								}
							});
						} else {
							listener.onClick(dialog, which);
						}
					}
				}).show();
			}
		});
		mSmsList = (ListView) rootView.findViewById(R.id.list_view);
		mSmsList.setAdapter(mAdapter);
		mSmsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Type 0 is an SMS row; type 1 is the loading row at the end.
				if (parent.getAdapter().getItemViewType(position) == 0) {
					final SMS sms = (SMS) parent.getAdapter().getItem(position);
					// Only unparsed SMS with a known, enabled account are parsed in place; every
					// other row opens the parsing fragment in single-SMS mode.
					if (sms.parsed == 0 && sms.checkFlag(SMS.FLAG_ACCOUNT_OK) && !sms.checkFlag(SMS.FLAG_ACCOUNT_DISABLED)) {
						// Parse SMS
						if (!sms.bankId.equals(mSmsBankId)) {
							mSmsBankId = sms.bankId;
							// Captured before parsing so showSmsParsingStatus can tell whether the
							// message changed.
							final int status = sms.status;
							final int parsed = sms.parsed;
							SMSService.getParserHandler().post(new Runnable() {
								@Override
								public void run() {
									parseSms(sms, null);
									showSmsParsingStatus(sms, status, parsed);
								}
							});
							Profile.setLastUnrecognizedSmsParsingDate(new Date());
						}
					} else {
						// Show SMS
						showSmsFragment(sms, null, getProgressString(1, 1));
					}
				}
			}
		});
		// Runs after the views are bound so the permission callback can switch between the list
		// and the info label.
		reloadData();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Views are released so background callbacks, which check mSmsList and mParseButton for
		// null, skip UI work after the view is gone.
		if (mSmsList != null) {
			mSmsList.setOnItemClickListener(null);
			mSmsList.setAdapter(null);
			mSmsList = null;
		}
		mParseButton = null;
	}

	// endregion

	// region overrides

	@Override
	public String getScreenName() {
		return "Смс";
	}

	// endregion

	// region public

	public void reloadData() {
		// Both outcomes reload the adapter; only which view is visible differs: the list with
		// permission, the info label without.
		getLastActivity().checkPermission(ZenActivity.PERMISSION_SMS, new Callback() {
			@Override
			public void onCompleted(Object... arguments) {
				if (mSmsList != null) {
					mSmsList.setVisibility(View.VISIBLE);
				}
				if (mInfoView != null) {
					mInfoView.setVisibility(View.GONE);
				}
				if (mAdapter != null) {
					mAdapter.reloadData(null);
				}
			}
			@Override
			public void onError(Throwable error) {
				if (mSmsList != null) {
					mSmsList.setVisibility(View.GONE);
				}
				if (mInfoView != null) {
					mInfoView.setVisibility(View.VISIBLE);
				}
				if (mAdapter != null) {
					mAdapter.reloadData(null);
				}
			}
		});
	}

	// Parse SMS from any date
	public void parseSmsFromDate(final Date date) {
		// Query and walk run on the parser handler, the same thread as tap parsing, so parses
		// never overlap.
		SMSService.getParserHandler().post(new Runnable() {
			@Override
			public void run() {
				mSyncIds.clear();
				Cursor cursor = null;
				try {
					// Without READ_SMS the cursor stays null and parseSmsFromCursor does nothing.
					if (ZenUtils.checkSelfPermission(DalreTra.getContext(), Manifest.permission.READ_SMS)) {
						// Inbox rows at or after the start time in milliseconds, oldest first,
						// with _id ordering rows that share a timestamp.
						cursor = DalreTra.getContext().getContentResolver().query(Uri.parse("content://sms/inbox"),
								SMS.FETCH_COLUMNS,
								"date >= ?",
								new String[]{String.valueOf(date.getTime())},
								"date ASC, _id ASC");
					}
					// A count above zero makes setProgress show 0 of count and disable the button.
					if (cursor != null && cursor.getCount() > 0) {
						final int count = cursor.getCount();
						DalreTra.getMainThreadHandler().post(new Runnable() {
							@Override
							public void run() {
								setProgress(0, count);
							}
						});
					}
				} catch (Exception e) {
					// Do nothing
				}
				// Any exception from the query is ignored; a cursor obtained before it is still
				// walked.
				parseSmsFromCursor(cursor == null ? null : new SmsCursor(cursor));
			}
		});
	}

	// endregion

	// region protected

	// Parse SMS from cursor
	protected void parseSmsFromCursor(final SmsCursor cursor) {
		// A cursor closed meanwhile, for example by onDestroy, ends a resumed walk silently.
		if (cursor != null && !cursor.cursor.isClosed()) {
			synchronized (this) {
				// Re-set on each resume after the account dialog, since the pause clears it.
				mCursor = cursor;
			}
			// The cursor keeps its position across the dialog pause, so a resumed walk continues
			// with the next row.
			while (cursor.cursor.moveToNext()) {
				final int count = cursor.cursor.getCount();
				// One-based for display: the third row shows 3 of count.
				final int position = cursor.cursor.getPosition() + 1;
				DalreTra.getMainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						setProgress(position, count);
					}
				});
				final SMS sms = new SMS(cursor.cursor);
				// Messages with empty text are skipped without parsing.
				if (sms.text != null && sms.text.length() != 0) {
					parseSms(sms, null);
					if (sms.parsed == 1) {
						// Counts successes for the result shown when the run ends.
						cursor.parsed++;
					}
					// SMS has a known format but no account: ask the user to choose one
					if (sms.checkFlag(SMS.FLAG_FORMAT_OK) && !sms.checkFlag(SMS.FLAG_ACCOUNT_OK)) {
						// Only the first message with a given syncID in the run prompts the user;
						// later ones are skipped without a dialog.
						if (sms.data != null && sms.data.size() > 0) {
							String syncId = sms.data.get(0).getAsString("syncID");
							if (mSyncIds.contains(syncId)) {
								continue;
							}
							mSyncIds.add(syncId);
						}
						// Stop parsing if cursor has changed
						synchronized (this) {
							// If another run or onDestroy replaced mCursor, this walk breaks out
							// and finishes; otherwise it clears mCursor while the dialog is open.
							if (mCursor != cursor) {
								break;
							}
							mCursor = null;
						}
						DalreTra.getMainThreadHandler().post(new Runnable() {
							@Override
							public void run() {
								addOnStartListener(new Runnable() {
									@Override
									public void run() {
										showSmsFragment(sms, cursor, getProgressString(position, count));
									}
								});
							}
						});
						// Leaves the cursor open; the dialog's delegate either resumes this walk
						// or stops it.
						return;
					}
				}
			}
			// Reached when rows run out or the walk was superseded.
			stopParsingFromCursor(cursor);
			synchronized (this) {
				// Clears only if still this walk's cursor, so a newer run is left alone.
				if (mCursor == cursor) {
					mCursor = null;
				}
			}
		}
	}

	protected void parseSms(SMS sms, Account account) {
		Transaction[] transactions = null;
		// With a chosen account, each data entry whose company matches gets that account ID and is
		// converted directly; if several match, the last one's transactions are kept.
		if (sms.data != null && account != null) {
			for (ContentValues values : sms.data) {
				if (values.getAsLong("company").equals(account.company)) {
					values.put("account", account.id);
					try {
						transactions = SMSParser.getTransactions(values, mBalanceCache);
						if (values.containsKey("accountBalance")) {
							sms.accountBalance = new BigDecimal(values.getAsString("accountBalance"));
						}
					} catch (Exception e) {
						DalreTra.reportException(e);
					}
				}
			}
		}
		// Falls back to the general parser when no account was given, no entry matched, or
		// conversion threw.
		if (transactions == null) {
			try {
				transactions = SMSParser.parse(sms, account, mBalanceCache);
			} catch (Exception e) {
				DalreTra.reportException(e);
			}
		}
		if (transactions != null) {
			ObjectTable.SaveEvent event = new ObjectTable.SaveEvent();
			for (Transaction transaction : transactions) {
				// Only new transactions, without an ID, are saved.
				if (transaction.id == null) {
					// check if this transaction is correction
					final boolean correction = transaction.incomeBankID == null &&
							transaction.outcomeBankID == null &&
							transaction.incomeAccount.equals(transaction.outcomeAccount) &&
							transaction.tag.size() == 1 &&
							transaction.tag.contains(Profile.getCorrectionTagId());
					// delete correction transactions that are newer than the new one
					if (correction) {
						final SQLiteDatabase db = WorkWithDataBase.getDb();
						ContentValues row = null;
						try {
							// calculate and delete all transactions newer than new transaction
							// get account
							if (account == null) {
								account = Profile.getAccount(transaction.incomeAccount);
							}
							// date in SQL format
							final String date = ZenDate.format("_yyyy_-_MM_-_dd_", transaction.date);
							String where = null;
							Cursor cursor = null;
							// Accumulates the reversal: each deleted income is subtracted and each
							// outcome added. Example: deleting incomes of 100 and outcome of 30
							// gives -70.
							BigDecimal balance = BigDecimal.ZERO;
							// init args
							final String[] args = new String[]{
									transaction.incomeAccount,
									Profile.getCorrectionTagId(),
									date,
									date,
									String.valueOf(transaction.created)
							};
							try {
								where = "WHERE state IS NULL " +
										"AND incomeAccount = outcomeAccount " +
										"AND incomeAccount = ? " +
										"AND tag = ? " +
										// date is newer
										"AND (date > ? " +
										// date is equals and createdDate is newer
										"OR (date = ? AND created > ?))";
								// select transactions
								cursor = db.rawQuery("SELECT id, income, outcome FROM `transaction` " + where, args);
								while (cursor.moveToNext()) {
									final BigDecimal income = ObjectTable.readCursor(BigDecimal.class, cursor, 1);
									final BigDecimal outcome = ObjectTable.readCursor(BigDecimal.class, cursor, 2);
									if (income != null) {
										balance = balance.subtract(income);
									}
									if (outcome != null) {
										balance = balance.add(outcome);
									}
									final String id = cursor.getString(0);
									if (id != null) {
										// The first ID found opens a database transaction and
										// builds the deletion record; each ID is logged in the
										// deletion table before the matching DELETE.
										if (row == null) {
											row = new ContentValues();
											row.put("object", ObjectTable.getClassTable(Transaction.class));
											row.put("stamp", ZenDate.getUnixTimestamp());
											db.beginTransaction();
										}
										row.put("object_id", id);
										db.insert("deletion", null, row);
									}
								}
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
							// Non-null means at least one row was logged and a database
							// transaction is open; otherwise nothing is deleted.
							if (row != null) {
								// delete selected transactions
								db.execSQL("DELETE FROM `transaction` " + where, args);
								db.setTransactionSuccessful();
								// update cache
								Account.updateBalanceCache(mBalanceCache, account.id, balance);
								account.updateBalance(balance);
							}
						} catch (Exception e) {
							DalreTra.reportException(e);
						} finally {
							if (row != null) {
								// Commits only if setTransactionSuccessful was reached; an earlier
								// exception rolls back the deletion records.
								db.endTransaction();
							}
						}
					}
					// save transaction
					transaction.changed = ZenDate.getUnixTimestamp();
					synchronized (this) {
						// Keeps the earliest timestamp. Example: saves stamped 500 then 480 leave
						// 480.
						mChanged = mChanged == 0 ? transaction.changed : Math.min(transaction.changed, mChanged);
					}
					// In start-balance mode the correction itself is not saved; its net amount,
					// income minus outcome, goes to the cache.
					if (correction && mCorrectStartBalance) {
						Account.updateBalanceCache(mBalanceCache, account.id, transaction.income.subtract(transaction.outcome));
					} else if (transaction.save(event)) {
						Account.updateBalance(transaction, false, false, event, mBalanceCache);
					}
				}
			}
			if (event.hasObjects()) {
				// One event carries every transaction saved from this SMS.
				DalreTra.getEventBus().post(event);
			}
			// Set whenever the parser returned an array, even if every transaction in it already
			// had an ID.
			sms.parsed = 1;
			sms.transaction = transactions[transactions.length - 1].id;
		}
	}

	protected void stopParsingFromCursor(SmsCursor cursor) {
		// Correct start balances of accounts from the balance cache
		if (mCorrectStartBalance && mBalanceCache != null && mBalanceCache.size() > 0) {
			// Shifts each cached account's start balance by the difference so its balance matches
			// the cache. Example: cache 500, balance 450 gives start balance +50 and balance 500.
			for (String accountId : mBalanceCache.keySet()) {
				Account account = Profile.getAccount(accountId);
				if (account != null) {
					synchronized (account) {
						final BigDecimal delta = mBalanceCache.get(accountId).subtract(account.getBalance());
						if (delta.signum() != 0) {
							account.startBalance = account.startBalance.add(delta);
							account.balance = mBalanceCache.get(accountId);
							account.changed = ZenDate.getUnixTimestamp();
							try {
								account.saveNow();
							} catch (Exception e) {
								// Do nothing
							}
						}
					}
				}
			}
			// Replaced only after correction, so the next run starts with an empty cache.
			mBalanceCache = new HashMap<>();
		}
		DalreTra.getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				// Single-SMS mode skips the result display and only syncs.
				if (cursor == null) {
					onStopParsingFromCursor(null);
				} else {
					final Callback callback = new Callback() {
						@Override
						public void onCompleted(Object... arguments) {
							// With the view gone the result cannot be shown, so it syncs at once.
							if (mParseButton == null) {
								onStopParsingFromCursor(cursor);
							} else {
								// Count zero switches the button to result mode, showing how many
								// transactions were added.
								setProgress(cursor.parsed, 0);
								DalreTra.getMainThreadHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										// After five seconds, restores the idle label unless a new
										// run has disabled the button, then syncs.
										if (mParseButton != null && mParseButton.isClickable()) {
											setProgress(-1, -1);
										}
										onStopParsingFromCursor(cursor);
									}
								}, 5000);
							}
						}
					};
					// The list reloads before the result only when something was parsed; the
					// callback fires when that reload's first page arrives.
					if (mAdapter != null && cursor.parsed > 0) {
						mAdapter.reloadData(callback);
					} else {
						callback.onCompleted();
					}
				}
			}
		});
		// Close cursor after stop SMS parsing
		if (cursor != null && !cursor.cursor.isClosed()) {
			// Safe to close here because the posted runnable reads only the parsed count, not the
			// cursor.
			cursor.cursor.close();
		}
	}

	protected void showSmsFragment(final SMS sms, final SmsCursor cursor, String progress) {
		// Captured before the dialog so a later status check can detect changes.
		final int status = sms.status;
		final int parsed = sms.parsed;
		if (progress != null) {
			progress = "SMS " + progress;
		}
		final SmsParsingFragment fragment = new SmsParsingFragment(sms, progress, new SmsParsingFragment.Delegate() {
			@Override
			public void onClosed(final SmsParsingFragment fragment) {
				// Closing without an account stops the walk on the parser thread; with a null
				// cursor that only syncs.
				addOnStartListener(new Runnable() {
					@Override
					public void run() {
						fragment.back();
						// Stop parsing on the parser thread
						SMSService.getParserHandler().post(new Runnable() {
							@Override
							public void run() {
								stopParsingFromCursor(cursor);
							}
						});
					}
				});
			}
			@Override
			public void onAccountSelected(final SmsParsingFragment fragment, final Account account) {
				addOnStartListener(new Runnable() {
					@Override
					public void run() {
						fragment.back();
						SMSService.getParserHandler().post(new Runnable() {
							@Override
							public void run() {
								// Single mode reports the outcome; bulk mode counts a success and
								// resumes the walk from the next row.
								parseSms(sms, account);
								if (cursor == null) {
									showSmsParsingStatus(sms, status, parsed);
								} else {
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
		fragment.setShowsDialog(true);
		// Shown as a dialog on the current activity, not through this fragment's own manager.
		fragment.show(DalreTra.getCurrentActivity().getSupportFragmentManager(), null);
	}

	protected void showSmsParsingStatus(final SMS sms, final int status, final int parsed) {
		DalreTra.getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				// Allow parsing SMS from this bank again
				if (mSmsBankId != null && mSmsBankId.equals(sms.bankId)) {
					mSmsBankId = null;
				}
				// Show message with parsing status
				if (sms.parsed == 1) {
					ZenUtils.message(R.string.sms_transactionAdded);
				} else {
					ZenUtils.message("SMS: " + ZenUtils.getString(sms.getStatusText()));
				}
				// Refresh the list if status or parsing changed
				if ((status != sms.status || parsed != sms.parsed) && mSmsList != null) {
					// Notify item changed
					mAdapter.notifyDataSetChanged();
					// Reload all data if SMS got parsed and had no account before
					if (sms.parsed == 1 && (status & SMS.FLAG_ACCOUNT_OK) != SMS.FLAG_ACCOUNT_OK) {
						mAdapter.reloadData();
					}
				}
			}
		});
		// Runs on the caller's thread after posting the message, and triggers the sync.
		stopParsingFromCursor(null);
	}

	protected String getProgressString(int position, int count) {
		// Fills the localized pattern with position then count.
		return String.format(ZenUtils.getString(R.string.sms_parsingProgress), position, count);
	}

	protected void setProgress(int position, int count) {
		if (mParseButton != null) {
			// Count of zero or less is result or idle mode and re-enables the button; a positive
			// count shows progress and disables it. Example: (3, 0) shows three transactions
			// added; (-1, -1) restores the default label.
			if (count <= 0) {
				mParseButton.setClickable(true);
				if (position >= 0) {
					mParseButton.setText(String.format(
							getResources().getString(R.string.sms_parsingResult),
							String.valueOf(position) + " " + ZenUtils.getLocalizedCountString(position, R.array.transaction_plurals)));
				} else {
					mParseButton.setText(getResources().getString(R.string.sms_parse));
				}
			} else {
				mParseButton.setClickable(false);
				mParseButton.setText(getResources().getText(R.string.sms_parsing) + " " + getProgressString(position, count));
			}
		}
	}

	protected void onStopParsingFromCursor(SmsCursor cursor) {
		// Sync
		synchronized (this) {
			if (mChanged > 0) {
				// The client timestamp is set to one before the earliest saved change, and
				// mChanged resets so a later stop does not sync again without new saves.
				OAuthUtils.setLastClientTimestamp(mChanged - 1);
				DalreTraAPI.sync(null);
				mChanged = 0;
			}
		}
	}

	// endregion

	// region classes

	public static class SmsCursor {
		/**
		 * Number of SMS in this run that produced transactions.
		 */
		public int parsed;
		public final Cursor cursor;
		public SmsCursor(Cursor cursor) {
			this.cursor = cursor;
			this.parsed = 0;
		}
	}

	/**
	 * Loads SMS in pages of FETCH_COUNT and shows a loading row after the data until a short page
	 * marks the end.
	 */
	public static class SmsAdapter extends BaseAdapter {
		// region constants

		private static final int FETCH_COUNT = 50;

		// endregion

		// region declarations

		protected ArrayList<SMS> mData;
		/**
		 * Callbacks waiting for a full reload; each fires once the reload it joined completes.
		 */
		protected ArrayList<Callback> mCallbackQueue = new ArrayList<>();
		/**
		 * Offset of the next page, taken from the last fetch output.
		 */
		protected int mOffset;
		private SmsLoadTask mTask;
		private boolean mShouldLoadMore = false;
		private boolean mStop = false;

		// endregion

		// region BaseAdapter

		@Override
		public int getCount() {
			// Data rows plus one loading row until the end is reached.
			return (mData == null ? 0 : mData.size()) + (mStop ? 0 : 1);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions past the data are the loading row, type 1.
			return mData == null || position >= mData.size() ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return mData == null || position >= mData.size() ? null : mData.get(position);
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (getItemViewType(position) == 1) {
				holder = ViewHolder.getViewHolder(ProgressListItemViewHolder.class, convertView, parent);
			} else {
				holder = ViewHolder.getViewHolder(SmsViewHolder.class, convertView, parent);
				((SmsViewHolder) holder).setSms(mData.get(position));
				// Within five rows of the end a further page is requested. Example: 50 rows plus
				// the loader make 51; drawing row 46 triggers it.
				if (position >= getCount() - 5) {
					loadMoreData();
				}
			}
			// The last row, data or loader, has no separator.
			holder.separator.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
			return holder.view;
		}

		// endregion

		// region public

		public void reloadData() {
			reloadData(null);
		}

		public void reloadData(Callback callback) {
			if (callback == null) {
				callback = Callback.EMPTY;
			}
			mCallbackQueue.add(callback);
			// A running task is cancelled; its onCancelled still calls onLoadFinish, which then
			// starts the reload for the queued callbacks.
			if (mTask != null) {
				mTask.cancel(true);
			} else {
				onLoadFinish(null, 0);
			}
		}

		// endregion

		// region protected

		protected void loadMoreData() {
			if (!mStop) {
				mShouldLoadMore = true;
				// Without a running task the next page starts now; otherwise onLoadFinish picks up
				// the flag.
				if (mTask == null) {
					onLoadFinish(null, 0);
				}
			}
		}

		protected void onLoadFinish(SmsLoadTask task, final int callbackCount) {
			// A cancelled current task is dropped, which also skips its output below; output from
			// a task that is no longer current is ignored too.
			if (mTask == task && task != null && task.isCancelled()) {
				mTask = null;
			}
			if (mTask == task && task != null) {
				final SMS.FetchOutput output = task.getOutput();
				// Current offset
				int fetchOffset = output.fetchOffset;
				// Add data
				if (fetchOffset > 0) {
					mShouldLoadMore = false;
					if (mData == null) {
						mData = output.data;
					} else {
						mData.addAll(output.data);
					}
				} else {
					mData = output.data;
				}
				mOffset = output.offset;
				// Fewer than FETCH_COUNT rows means no more pages and removes the loading row.
				mStop = output.data.size() < FETCH_COUNT;
				// Notify changed
				mTask = null;
				notifyDataSetChanged();
				// Apply callbacks
				if (fetchOffset == 0 && callbackCount > 0) {
					for (int i = 0; i < callbackCount; i++) {
						mCallbackQueue.get(i).onCompleted();
					}
					if (callbackCount == mCallbackQueue.size()) {
						mCallbackQueue = new ArrayList<>();
					} else {
						mCallbackQueue = new ArrayList<>(mCallbackQueue.subList(callbackCount, mCallbackQueue.size()));
					}
				}
			}
			// Queued callbacks take priority: a reload from offset zero fetching as many rows as
			// are loaded, else the next page of FETCH_COUNT. Example: with 120 rows loaded a
			// reload fetches 120 from zero.
			if (mCallbackQueue.size() != 0 || mShouldLoadMore) {
				final int size = mCallbackQueue.size();
				mTask = new SmsLoadTask(size == 0 ? mOffset : 0, size == 0 || mData == null ? FETCH_COUNT : mData.size(), new SmsLoadTask.Callback() {
					@Override
					public void onComplete(SmsLoadTask task) {
						onLoadFinish(task, size);
					}
				});
				mTask.execute();
			}
		}

		// endregion

		// region SmsLoadTask

		public static class SmsLoadTask extends AsyncTask<Void, Void, Void> implements Cancellable {
			// region properties

			private int mFetchOffset;
			private int mFetchCount;
			private SMS.FetchOutput mOutput;
			private Callback mCallback;

			public SMS.FetchOutput getOutput() {
				return mOutput;
			}

			// endregion

			// region lifecycle

			public SmsLoadTask(int fetchOffset, int fetchCount, Callback callback) {
				mCallback = callback;
				mFetchOffset = fetchOffset;
				mFetchCount = fetchCount;
			}

			// endregion

			// region AsyncTask

			@Override
			protected Void doInBackground(Void... params) {
				// Fetches off the main thread, passing itself so the query can observe
				// cancellation.
				mOutput = SMS.find(mFetchOffset, mFetchCount, this, null, null, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Normal completion and cancellation both report back, so onLoadFinish always runs
				// and can start the next load.
				if (mCallback != null) {
					mCallback.onComplete(this);
				}
			}

			@Override
			protected void onCancelled() {
				if (mCallback != null) {
					mCallback.onComplete(this);
				}
			}

			// endregion

			// region nested types

			public interface Callback {
				void onComplete(SmsLoadTask task);
			}

			// endregion
		}

		// endregion

		// region SmsViewHolder

		public static class SmsViewHolder extends ViewHolder {
			public TextView dateLabel;
			public TextView senderLabel;
			public SMS sms;
			public TextView statusLabel;
			public TextView textLabel;
			public View verticalLine;

			@Override
			protected void fillFields() {
				senderLabel = (TextView) view.findViewById(R.id.sender_label);
				statusLabel = (TextView) view.findViewById(R.id.status_label);
				textLabel = (TextView) view.findViewById(R.id.text_label);
				dateLabel = (TextView) view.findViewById(R.id.date_label);
				verticalLine = view.findViewById(R.id.left_line);
				// Assigns the base holder's separator so getView can hide it on the last row.
				separator = view.findViewById(R.id.separator);
			}

			@Override
			protected int getLayout() {
				return R.layout.sms_list_item;
			}

			/**
			 * Takes seconds since the epoch; the year is shown only when it differs from the
			 * current year.
			 */
			public static String getDateString(Long date) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				int year = calendar.get(Calendar.YEAR);
				calendar.setTimeInMillis(date * 1000);
				return (year == calendar.get(Calendar.YEAR)) ?
						ZenDate.format("_d_ _Mi_", calendar.getTime()) :
						ZenDate.format("_d_ _Mi_ _yyyy_", calendar.getTime());
			}

			public void setSms(SMS sms) {
				this.sms = sms;
				senderLabel.setText(sms.sender);
				textLabel.setText(sms.text);
				dateLabel.setText(getDateString(sms.timestamp));
				// The first failed check sets the label: sender, then format, then account, then
				// disabled, else not parsed; unparsed rows are red and parsed ones gray.
				if (sms.parsed == 0) {
					if (!sms.checkFlag(SMS.FLAG_SENDER_OK)) {
						statusLabel.setText(R.string.sms_noSender);
					} else if (!sms.checkFlag(SMS.FLAG_FORMAT_OK)) {
						statusLabel.setText(R.string.sms_noFormat);
					} else if (!sms.checkFlag(SMS.FLAG_ACCOUNT_OK)) {
						statusLabel.setText(R.string.sms_noAccount);
					} else if (sms.checkFlag(SMS.FLAG_ACCOUNT_DISABLED)) {
						statusLabel.setText(R.string.sms_parsingDisabled);
					} else {
						statusLabel.setText(R.string.sms_notParsed);
					}
					statusLabel.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					statusLabel.setText(R.string.sms_parsed);
					statusLabel.setTextColor(context.getResources().getColor(R.color.gray_92));
				}
			}
		}

		// endregion
	}

	// endregion
}
