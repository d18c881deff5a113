/*
 * Listens for incoming-SMS broadcasts through one dynamically registered receiver. It hands each
 * message that has PDUs to SMSService as a wakeful start, so a wake lock is held until the service
 * releases it.
 */
package ru.dalretra.android.sms;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SMSReceiver extends WakefulBroadcastReceiver {
  private static SMSReceiver mInstance = null;

  /**
   * Registers only on the first call, so each broadcast reaches a single receiver.
   */
  public static synchronized void register(Context context) {
    if (mInstance == null) {
      mInstance = new SMSReceiver();
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
      intentFilter.setPriority(Integer.MAX_VALUE);
      context.registerReceiver(mInstance, intentFilter);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // receive sms
    if (intent.hasExtra("pdus") && SMSService.isEnabled()) {
      // Reuses the broadcast intent so its pdus extra reaches the service unchanged.
      intent.setClass(context, SMSService.class);
      startWakefulService(context, intent);
    }
  }
}
