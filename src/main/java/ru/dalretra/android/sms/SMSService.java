/*
 * Turns an incoming SMS into saved transactions or a confirmation code. onStartCommand records the
 * start id and opens the database, then finishes at once unless a profile loads and a server sync
 * timestamp exists. Otherwise the work runs on a shared background HandlerThread: duplicate
 * checks, a purge of week-old stored messages, a server sync, then parsing and saving. The main
 * thread then posts events or shows a message. Every path ends in stopSelf, which releases the
 * receiver's wake lock and stops the service once no start id is pending.
 */
package ru.dalretra.android.sms;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.SMS;
import ru.dalretra.android.tableobjects.Transaction;

public class SMSService extends Service {
  public static final String SMS_KEY = "ru.dalretra.SMSService.sms",
                             SMS_ENABLED_KEY = "ru.dalretra.SMSService.sms";
  /**
   * Seconds: 604800, one week; stored rows with an older time_stamp are deleted.
   */
  private static final long SMS_STORE_INTERVAL = 60 * 60 * 24 * 7;
  /**
   * Seconds: 900, fifteen minutes; a stored row from the same sender with the same text newer than
   * timestamp minus this counts as already processed.
   */
  private static final long SMS_COLLAPSE_INTERVAL = 60 * 15;

  /**
   * Start ids whose work is still running, guarded by the instance lock in startSelf and stopSelf.
   */
  private final HashSet<Integer>  mStartIds = new HashSet<>();
  /**
   * Newest start id, passed to stopSelfResult when the pending set empties.
   */
  private int mStartId;

  private static HandlerThread sWorkerThread;
  private static Handler sWorkerHandler;
  /**
   * Recently seen message keys mapped to the wall-clock millisecond they were first seen; created
   * lazily.
   */
  private static Map<String, Long> sSmsMap;

  /**
   * Defaults to enabled when the setting was never written.
   */
  public static synchronized boolean isEnabled() {
    return DalreTra.getSettings().getBoolean(SMS_ENABLED_KEY, true);
  }

  public static synchronized void setEnabled(boolean enabled) {
    DalreTra.getSettings().edit().putBoolean(SMS_ENABLED_KEY, enabled).commit();
  }

  /**
   * Lazily starts one HandlerThread shared by all instances, so posted parsing and database tasks
   * run one at a time in post order.
   */
  public static synchronized Handler getParserHandler() {
    if (sWorkerThread == null) {
      sWorkerThread = new HandlerThread("ru.dalretra.android.parsingThread");
      sWorkerThread.start();
      sWorkerHandler = new Handler(sWorkerThread.getLooper());
    }
    return sWorkerHandler;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    // Recorded before any early return, so the matching stopSelf can remove it.
    startSelf(startId);
    boolean needStop = true;
    WorkWithDataBase.open();
    if (intent.hasExtra("pdus") || intent.hasExtra(SMSService.SMS_KEY)) {
      try {
        Profile.load();
        // Continues only if a server timestamp is non-zero; any exception while loading leaves
        // needStop true.
        needStop = OAuthUtils.getLastServerTimestamp() == 0;
      } catch (Exception e) {
        DalreTra.reportException(e);
      }
    }

    if (needStop) {
      stopSelf(startId, intent);
      return START_NOT_STICKY;
    } else {
      getParserHandler().post(new Runnable() {
        @Override
        public void run() {
          SMS sms = null;
          // An SMS parcelled under SMS_KEY skips PDU decoding and both duplicate checks below.
          if (intent.hasExtra(SMS_KEY)) {
            sms = intent.getParcelableExtra(SMS_KEY);
          } else {
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            if (pdus != null && pdus.length != 0) {
              try {
                sms = new SMS(pdus);
              } catch (Exception e) {
                DalreTra.reportException(e);
              }
            }
            // isSmsReceived runs first and records the key, so a repeat broadcast within 30
            // seconds stops here before the database is queried.
            if (sms == null || isSmsReceived(sms) || isSmsProcessed(sms)) {
              stopSelf(startId, intent);
              return;
            }
          }
          // Only messages the SMS class recognises as a transaction or a code go on; this also
          // catches a null parcelled SMS.
          if (sms == null || sms.sender == null || sms.text == null || (!SMS.isTransactionSMS(sms) && !SMS.isCodeSMS(sms))) {
            stopSelf(startId, intent);
            return;
          }
          // Current Unix time in seconds, the same unit the purge and collapse queries compare
          // against.
          if (sms.timestamp == null) {
            sms.timestamp = ZenDate.getUnixTimestamp();
          }

          // Cutoff is current seconds minus SMS_STORE_INTERVAL; a failure is reported and
          // processing continues.
          try {
            // purge old sms'es
            //noinspection ConstantConditions
            WorkWithDataBase.getDb().execSQL("DELETE FROM sms_table WHERE time_stamp < ?", new String[]{String.valueOf((new Date().getTime() / 1000) - SMS_STORE_INTERVAL)});
          } catch (Exception e) {
            DalreTra.reportException(e);
          }

          final SMS fSms = sms;
          DalreTraAPI.sync(new DalreTraAPI.SignInListener() {
            @Override
            public void onCompleted(String error, DalreTraAPI.UserData data) {
              // Work returns to the parser thread, and the processed check is repeated after the
              // sync.
              getParserHandler().post(() -> {
                if (isSmsProcessed(fSms)) {
                  stopSelf(startId, intent);
                } else {
                  boolean success = processSMS(fSms);
                  DalreTra.runOnMainThread(() -> {
                    try {
                      if (fSms.code != null) {
                        DalreTra.getEventBus().post(new SmsCodeReceivedEvent(fSms.code, fSms.company));
                      } else if (fSms.transaction != null) {
                        // A message is shown only when a current activity exists; a failure stays
                        // silent if the account-disabled flag is set.
                        if (DalreTra.getCurrentActivity() != null) {
                          if (success) {
                            ZenUtils.message(R.string.sms_transactionAdded);
                          } else if (!fSms.checkFlag(SMS.FLAG_ACCOUNT_DISABLED)) {
                            ZenUtils.message("SMS: " + ZenUtils.getString(fSms.getStatusText()));
                          }
                        }
                        // A further sync, with no listener, runs only after something was saved.
                        if (success) {
                          DalreTraAPI.sync(null);
                        }
                        // update
                        DalreTra.getEventBus().post(new DalreTra.Event(SMS.EVENT_CODE));
                      }
                    } finally {
                      // In finally so the start id and wake lock are released even if showing or
                      // posting throws.
                      stopSelf(startId, intent);
                    }
                  });
                }
              });
            }
          });
        }
      });
    }
    return START_REDELIVER_INTENT;
  }

  private synchronized void startSelf(int startId) {
    mStartId = startId;
    mStartIds.add(startId);
  }

  /**
   * Also releases this start's wake lock through the receiver.
   */
  private synchronized void stopSelf(int startId, Intent intent) {
    mStartIds.remove(startId);
    // Using the newest id, stopSelfResult stops the service only if no later start has arrived.
    if (mStartIds.size() == 0) stopSelfResult(mStartId);
    SMSReceiver.completeWakefulIntent(intent);
  }

  private static synchronized boolean isSmsReceived(SMS sms) {
    if (sSmsMap == null) {
      sSmsMap = Collections.synchronizedMap(new HashMap<String, Long>());
    }
    // Sender, text and timestamp are joined; e.g. sender 900, text Paid and a null timestamp give
    // 900Paidnull.
    String key = sms.sender + sms.text + sms.timestamp;
    if (sSmsMap.containsKey(key)) {
      return true;
    }
    long now = new Date().getTime();
    sSmsMap.put(key, now);
    // clear sms map
    for (Iterator<Map.Entry<String, Long>> iterator = sSmsMap.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<String, Long> entry = iterator.next();
      // Entries older than 30000 ms are dropped on each call that adds a key; the new key survives
      // because its age is zero.
      if (entry.getValue() + 1000 * 30 < now) {
        iterator.remove();
      }
    }
    return false;
  }

  /**
   * Counts stored rows with the same sender and text and a time_stamp within SMS_COLLAPSE_INTERVAL
   * before this one; e.g. timestamp 10000 matches rows after 9100. On a query error it reports and
   * returns false, so the message is processed.
   */
  private static boolean isSmsProcessed(SMS sms) {
    Cursor cursor = null;
    try {
      //noinspection ConstantConditions
      cursor = WorkWithDataBase.getDb().rawQuery("SELECT count(*) FROM sms_table WHERE sender = ? AND time_stamp > ? AND text = ?", new String[]{sms.sender, String.valueOf(sms.timestamp - SMS_COLLAPSE_INTERVAL), sms.text});
      if (!cursor.moveToFirst()) return false;
      return cursor.getLong(0) > 0;
    } catch (Exception e) {
      DalreTra.reportException(e);
      return false;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Returns true when at least one transaction saved, or when parsing gave none and the message
   * carries a code; in that code case the SMS row is not stored.
   */
  private boolean processSMS(SMS sms) {
    ObjectTable.SaveEvent updates = new ObjectTable.SaveEvent();
    try {
      Transaction[] transactions = new SMSParser(sms, null, getApplicationContext()).parse();
      if (transactions != null && transactions.length != 0) {
        // saving new transactions
        for (Transaction tr : transactions) {
          if (!tr.isInserted()) continue;
          tr.changed = ZenDate.getUnixTimestamp();
          if (tr.save(updates)) {
            // If several transactions save, the SMS links to the last one.
            sms.transaction = tr.id;
            // Balance changes join the same updates event, posted once after the loop.
            Account.updateBalance(tr, false, false, updates);
          }
        }
        if (updates.hasObjects()) {
          DalreTra.getEventBus().post(updates);
        }
      } else if (sms.code != null) {
        return true;
      }
    } catch (Exception e) {
      DalreTra.reportException(e);
    }
    try {
      // Stored even after a parse failure, so the collapse check later treats the message as
      // processed.
      sms.saveNow();
    } catch (Exception e) {
      DalreTra.reportException(e);
    }
    return updates.hasObjects();
  }

  /**
   * Carries a confirmation code and its company id to event bus subscribers.
   */
  static public class SmsCodeReceivedEvent {
    private final String code;
    private final Long company;

    SmsCodeReceivedEvent(String code, Long company) {
      this.code = code;
      this.company = company;
    }

    public String getCode() {
      return code;
    }

    public Long getCompany() {
      return company;
    }
  }
}
