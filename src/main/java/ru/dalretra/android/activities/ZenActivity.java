/*
 * Base activity that tracks started and resumed state, reports start, stop and screen names to the
 * app object, and sends back presses through nested fragment managers before the default handling.
 * Runnables queued with addOnResumeListener are held until the next resume and then run once.
 * Runtime permission checks take a request code, register callbacks in a per-code list, and
 * resolve them when the system result arrives. When the platform says a rationale is due, codes
 * are queued and shown one at a time, then requested after the dialog.
 */
package ru.dalretra.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.LocationUtils;
import ru.dalretra.android.support.SubscriptionManager;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

abstract public class ZenActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {
    public static final int PERMISSION_SMS = 30;
    public static final int PERMISSION_LOCATION = 31;
    private static final String PERMISSION_RATIONALE_SHOWN = "permissionsRationaleShown";
    /**
     * Request code whose rationale flow is in progress, or null when none; it stays set until that
     * code's permission result arrives.
     */
    private Integer mPermissionRationale;
    /**
     * Insertion-ordered and duplicate-free, so each code is queued once and the earliest queued
     * rationale is shown first.
     */
    private LinkedHashSet<Integer> mPermissionRationaleRequests;
    /**
     * True from showing a rationale dialog until its callback fires; it stops a result from
     * starting the next rationale while a dialog is still open.
     */
    private boolean mPermissionRationaleShown;
    /**
     * Indexed by request code minus PERMISSION_SMS, so slot 0 is SMS (30) and slot 1 is location
     * (31).
     */
    private ArrayList<Callback>[] mPermissionListeners = new ArrayList[2];
    private ArrayList<Runnable> mOnResumeListeners;
    protected boolean mStarted;
    protected boolean mResumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window feature requests must come before any content is set, so they run ahead of
        // super.onCreate.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ZenUtils.setLocale(this);
        super.onCreate(savedInstanceState);
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The subscription manager gets the result first; only results it does not handle reach
        // the default handling.
        if (!SubscriptionManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // && binds tighter than ||, so a MENU key-down is consumed by returning true and every
        // other event is dispatched normally.
        return event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN || super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        // Fragments get the first chance, then the subclass hook, and only then the default
        // behaviour.
        if (!onBackPressed(fm) && !handleOnBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        DalreTra.onActivityStart(this);
        super.onStart();
        // getScreenName returns null here, so nothing is reported unless a subclass overrides it.
        if (getScreenName() != null)
            DalreTra.reportScreen(getScreenName());
        mStarted = true;
    }

    @Override
    protected void onResume() {
        DalreTra.onActivityStart(this);
        super.onResume();
        mResumed = true;
    }

    @Override
    protected void onPause() {
        mResumed = false;
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after fragments have resumed; mResumed is already true, so listeners added during
        // this pass run at once instead of being queued.
        callOnResumeListeners();
    }

    @Override
    protected void onStop() {
        mStarted = false;
        super.onStop();
        DalreTra.onActivityStop(this);
    }

    public String getScreenName() {
        return null;
    }

    public final boolean isStarted() {
        return mStarted;
    }

    public final boolean isActive() {
        return mResumed;
    }

    public void showSnackbar(int duration, String message, String action,
                             View.OnClickListener onActionClick) {
        showSnackbar(duration, message, false, action, onActionClick);
    }

    public void showSnackbar(int duration, String message, boolean modal, String action,
                             View.OnClickListener onActionClick) {
    }

    public void dismissSnackbar() {
    }

    public void setSnackbarText(String text) {
    }

    /**
     * Enqueues listener to be called once activity is resumed. If it's already resumed, runs method
     * immediately
     *
     * @param listener listener to run
     */
    public void addOnResumeListener(@NonNull Runnable listener){
        // mResumed is cleared in onPause, so between a pause and the next resume listeners are
        // queued.
        if (mResumed){
            listener.run();
        } else {
            if (mOnResumeListeners == null){
                mOnResumeListeners = new ArrayList<>();
            }
            mOnResumeListeners.add(listener);
        }
    }

    public boolean onBackPressed(FragmentManager fm) {
        boolean handled = false;
        if (fm != null) {
            List<Fragment> fragList = fm.getFragments();
            if (fragList != null && fragList.size() > 0) {
                // Walks from the most recently added fragment, recursing into visible children
                // first, so the innermost visible back stack is popped before any outer one.
                for (int i = fragList.size() - 1; i >= 0; i--) {
                    final Fragment frag = fragList.get(i);
                    if (frag != null && frag.isVisible()) {
                        if (onBackPressed(frag.getChildFragmentManager())) {
                            return true;
                        }
                    }
                }
            }
            if (fm.getBackStackEntryCount() > 0) {
                // If the entry below the top is named "shadowFragment", both are popped. For
                // example, a stack [A, shadowFragment, B] of count 3 has "shadowFragment" at index
                // 1, so two pops leave [A].
                if (fm.getBackStackEntryCount() > 1 && "shadowFragment".equals(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName())) {
                    fm.popBackStack();
                }
                fm.popBackStack();
                handled = true;
            }
        }
        return handled;
    }

    public void checkPermission(int permission, final Callback callback) {
        final String[] permissions = getPermissions(permission);
        // Only codes 30 and 31 map to permissions; any other code ends here with an error posted
        // to the callback.
        if (permissions == null) {
            if (callback != null) {
                DalreTra.getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(null);
                    }
                });
            }
            return;
        }
        // The first missing permission triggers a request for the whole group under the same code,
        // and no further permissions are checked.
        for (String p : permissions) {
            if (!ZenUtils.checkSelfPermission(this, p)) {
                if (callback != null) {
                    if (mPermissionListeners[permission - PERMISSION_SMS] == null)
                        mPermissionListeners[permission - PERMISSION_SMS] = new ArrayList<>();
                    mPermissionListeners[permission - PERMISSION_SMS].add(callback);
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                    if (mPermissionRationaleRequests == null)
                        mPermissionRationaleRequests = new LinkedHashSet<>();
                    mPermissionRationaleRequests.add(permission);
                    showRequestPermissionRationale();
                } else ActivityCompat.requestPermissions(this, permissions, permission);
                // The callback is resolved later by onRequestPermissionsResult, either directly or
                // after a rationale dialog.
                return;
            }
        }
        if (callback != null) {
            // The success callback is posted rather than called, so it never runs inside
            // checkPermission itself.
            DalreTra.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted();
                }
            });
        }
    }

    protected void showRequestPermissionRationale(int permission,
                                                  @NonNull Callback callback) {
        // Shows the dialog only if the last one was more than 2*7*24*60*60 = 1,209,600 seconds
        // (two weeks) ago. The default 0 means the first call always shows it. Otherwise the
        // callback completes at once and the permission request goes ahead without a dialog.
        if (DalreTra.getSettings().getLong(PERMISSION_RATIONALE_SHOWN, 0) - ZenDate.getUnixTimestamp() < -2 * 7 * 24 * 60 * 60) {
            DalreTra.getSettings().edit().putLong(PERMISSION_RATIONALE_SHOWN, ZenDate.getUnixTimestamp()).apply();
            ZenUtils.alert(null, ZenUtils.getString(R.string.permission_rationale), callback);
        } else {
            callback.onCompleted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_LOCATION || requestCode == PERMISSION_SMS) {
            // The list is detached before callbacks run, so any callback registered during this
            // loop goes into a new list for the next request.
            ArrayList<Callback> callbacks = mPermissionListeners[requestCode - PERMISSION_SMS];
            if (callbacks != null) {
                mPermissionListeners[requestCode - PERMISSION_SMS] = null;
                for (Callback callback : callbacks) {
                    // Only the first grant result decides the outcome; for location, coarse
                    // granted with fine denied still counts as success.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        callback.onCompleted();
                    else callback.onError(null);
                }
            }
            if (requestCode == PERMISSION_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                LocationUtils.onPermissionsGranted();
            if (mPermissionRationaleRequests != null) {
                mPermissionRationaleRequests.remove(requestCode);
            }
            // When the in-flight rationale's result arrives and its dialog has already closed, it
            // is cleared and the next queued code, if any, is shown.
            if (mPermissionRationale != null && mPermissionRationale == requestCode && !mPermissionRationaleShown) {
                mPermissionRationale = null;
                showRequestPermissionRationale();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void callOnResumeListeners(){
        if (mOnResumeListeners != null){
            // The list is detached before running so each listener runs once, even if a listener
            // adds more.
            ArrayList<Runnable> listeners = mOnResumeListeners;
            mOnResumeListeners = null;
            for (Runnable listener: listeners){
                listener.run();
            }
        }
    }

    protected boolean handleOnBackPressed() {
        return false;
    }

    private static String[] getPermissions(int permission) {
        String[] permissions = null;
        switch (permission) {
            case PERMISSION_LOCATION:
                permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                break;
            case PERMISSION_SMS:
                permissions = new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
                break;
        }
        return permissions;
    }

    private void showRequestPermissionRationale() {
        // Only one rationale runs at a time; later codes wait in the queue until the current
        // code's result clears mPermissionRationale.
        if (mPermissionRationale == null) {
            mPermissionRationaleShown = false;
            // The code is read but not removed here; the result handler removes it from the queue.
            mPermissionRationale = mPermissionRationaleRequests != null && mPermissionRationaleRequests.size() > 0 ? mPermissionRationaleRequests.iterator().next() : null;
            if (mPermissionRationale != null) {
                mPermissionRationaleShown = true;
                showRequestPermissionRationale(mPermissionRationale, new Callback() {
                    @Override
                    public void onCompleted(Object... arguments) {
                        mPermissionRationaleShown = false;
                        // mPermissionRationale is still set at this point because only the result
                        // handler clears it, so it supplies both the permission group and the
                        // request code.
                        ActivityCompat.requestPermissions(ZenActivity.this, getPermissions(mPermissionRationale), mPermissionRationale);
                    }
                });
            }
        }
    }
}
