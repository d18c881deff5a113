package ru.dalretra.android.activities;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.helpshift.Core;

import java.util.ArrayList;

import ru.dalretra.android.AlarmReceiver;
import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.sms.SMSReceiver;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.Searchable;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.KeyboardDetectorRelativeLayout;

/**
 * Base activity that uses a Toolbar as its Action Bar.
 */
@SuppressWarnings("ConstantConditions")
public abstract class ToolbarActivity extends ZenActivity {
  /**
   * Id of registered application in Google Cloud Messaging.
   */
  private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  /**
   * Parameters for storing of registration id and version of application.
   * If version changes, then user must be registered again.
   */
  private static final String PROPERTY_REG_ID = "pref_regId";
  private static final String PROPERTY_APP_VERSION = "pref_appVersion";
  /**
   * Toolbar as Action Bar.
   */
  protected Toolbar mToolbar;
  /**
   * View that contains all main visual content of Activity,
   * main layout of activity is wrapper for this view.
   */
  protected View mToolbarContent;
  /**
   * Object, that receives search requests. You can set it by {@link #onSearchRequested(Searchable)}.
   */
  protected Searchable mSearchable;
  /**
   * Flag that indicates, that the setup in onCreate has finished.
   */
  private boolean mCreated = false;
  /**
   * List of listeners, that will be notified when state of keyboard will be changed.
   */
  private ArrayList<KeyboardDetectorRelativeLayout.KeyboardStateChangedListener> mKeyboardListeners;

  /**
   * Add passed listener to list of keyboard listeners.
   *
   * @param listener - listener toe be added.
   */
  public void addKeyboardStateChangedListener(KeyboardDetectorRelativeLayout.KeyboardStateChangedListener listener) {
    if (mKeyboardListeners == null) {
      mKeyboardListeners = new ArrayList<>();
    }
    mKeyboardListeners.add(listener);
  }

  /**
   * Remove passed listener to list of keyboard listeners.
   *
   * @param listener - listener toe be removed.
   */
  public void removeKeyboardStateChangedListener(KeyboardDetectorRelativeLayout.KeyboardStateChangedListener listener) {
    if (mKeyboardListeners != null) {
      mKeyboardListeners.remove(listener);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Profile.load();
    super.onCreate(savedInstanceState);

    DalreTra.startUxCamSessionIfNeeded();
    AlarmReceiver.register(getApplicationContext());
    SMSReceiver.register(getApplicationContext());

    SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    // Any exception from the searchable is swallowed, so a failing handler cannot break dismissal
    // of the search UI.
    sm.setOnDismissListener(new SearchManager.OnDismissListener() {
      @Override
      public void onDismiss() {
        if (mSearchable != null) {
          try {
            mSearchable.onSearchDismiss();
          } catch (Exception e) {
          }
        }
      }
    });

    // Order matters: initToolbar looks up R.id.toolbar, which only exists once initLayout has set
    // the content view.
    initLayout();
    initToolbar();

    // Keyboard listeners added through addKeyboardStateChangedListener are notified only when the
    // layout has a KeyboardDetectorRelativeLayout with id modal_frame.
    View modalFrame = findViewById(R.id.modal_frame);
    if (modalFrame != null && modalFrame instanceof KeyboardDetectorRelativeLayout) {
      ((KeyboardDetectorRelativeLayout) modalFrame).addKeyboardStateChangedListener(new KeyboardDetectorRelativeLayout.KeyboardStateChangedListener() {
        @Override
        public void onKeyboardShown(int keyboardHeight) {
          // The list is created lazily on the first add, so it may still be null here. Null
          // entries are skipped.
          if (mKeyboardListeners != null) {
            for (KeyboardDetectorRelativeLayout.KeyboardStateChangedListener listener: mKeyboardListeners) {
              if (listener != null) {
                listener.onKeyboardShown(keyboardHeight);
              }
            }
          }
        }

        @Override
        public void onKeyboardHidden() {
          if (mKeyboardListeners != null) {
            for (KeyboardDetectorRelativeLayout.KeyboardStateChangedListener listener: mKeyboardListeners) {
              if (listener != null) {
                listener.onKeyboardHidden();
              }
            }
          }
        }
      });
    }

    // Set only after layout and toolbar setup. Until then the perform* hooks and resume listeners
    // are held back.
    mCreated = true;
    performOnCreate();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start when Play Services are available. getRegistrationId keeps gcm.register
    // from being called again for the same version code.
    if (checkPlayServices()) {
      registerForGCM();
    }

    if (mCreated) {
      performOnStart();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mCreated) {
      performOnResume();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);

    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      Uri data = intent.getData();
      // Long.valueOf throws NumberFormatException if the last path segment is not numeric.
      if (data != null) { // Get id of tag
        if (mSearchable != null) {
          mSearchable.onSearchSelect(Long.valueOf(data.getLastPathSegment()));
        }
      }
    }
  }

  public Toolbar getToolbar() {
    return mToolbar;
  }

  public View getToolbarContent() {
    return mToolbarContent;
  }

  public void setToolbarTitle(String title) {
    getSupportActionBar().setTitle(title);
  }

  public void setDisplayBackItem(boolean enabled) {
    getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
  }

  @Override
  public void addOnResumeListener(@NonNull Runnable listener) {
    // Temporarily masks mResumed, so the superclass sees the activity as resumed only once setup
    // in onCreate has finished. The real value is restored afterwards.
    boolean resumed = mResumed; // Save state to temp
    mResumed = resumed & mCreated; // Change state
    super.addOnResumeListener(listener);
    mResumed = resumed; // Save
  }

  @Override
  protected void callOnResumeListeners() {
    // Listeners fire only when setup has finished and the activity is resumed.
    if (mCreated && mResumed) {
      super.callOnResumeListeners();
    }
  }

  /**
   * Initialize main layout of activity.
   * Do not use {@code setContentView()} in this method or in overriding {@code permformCreate()}.
   * Use it only in overriding this method.
   */
  protected void initLayout() {
  }

  /**
   * Initialize all elements of action bar.
   */
  protected void initToolbar() {
    ActionBar actionBar = getSupportActionBar();
    // Only when no action bar exists yet. If the layout has no R.id.toolbar, mToolbar and
    // mToolbarContent stay null.
    if (actionBar == null) {
      mToolbar = (Toolbar)findViewById(R.id.toolbar);
      if (mToolbar != null) {
        mToolbar.setFocusable(false);
        mToolbarContent = findViewById(R.id.toolbar_content);
        setSupportActionBar(mToolbar);

        // Reset the default title
        getSupportActionBar().setTitle(null);
      }
    }
  }

  /**
   * Performs initializing, before displaying of activity and running standard {@code onCreate()}.
   */
  protected void performOnCreate() {
    // do nothing
  }

  /**
   * Performs initializing, before displaying of activity and running standard {@code onStart()}.
   */
  protected void performOnStart() {
    // do nothing
  }

  /**
   * Performs initializing, before displaying of activity and running standard {@code onResume()}.
   */
  protected void performOnResume() {
    // do nothing
  }

  /**
   * Check if play services are available.
   *
   * @return {@code true} if services are available, {@code false} otherwise.
   */
  protected boolean checkPlayServices() {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    // Any result other than SUCCESS, including recoverable errors, counts as unavailable.
    return resultCode == ConnectionResult.SUCCESS;
  }

  /**
   * This method registers application in Google Cloud Messaging.
   */
  protected void registerForGCM() {
    DalreTra.runInBackground(new Runnable() {
      @Override
      public void run() {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        // Null means there is no stored id, or the stored id belongs to a different version code.
        String deviceToken = getRegistrationId(getApplicationContext());

        try { // GCM register may throw exception
          if (deviceToken == null) { // Current version is not registered
            deviceToken = gcm.register(SENDER_ID);
          }
          // A null or empty token is neither stored nor sent.
          if (deviceToken == null) return;
          if (deviceToken.length() == 0) return;
        } catch (Exception ex) {
          return;
        }

        // Stored before the server call, so later starts reuse this token instead of calling
        // gcm.register again. It is still sent to the server on every start.
        storeRegistrationId(getApplicationContext(), deviceToken);

        final String token = deviceToken;
        try {
          DalreTraAPI.registerDeviceToken(token);
          // Posted only if the server registration did not throw.
          DalreTra.runOnMainThread(new Runnable() {
            @Override
            public void run() { // Must be executed on Main Thread.
              try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) // Do not support old API
                  Core.registerDeviceToken(getApplicationContext(), token);
              } catch (Exception ex) {
              }
            }
          });
        } catch (Exception ex) {
        }
      }
    });
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
              .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // The package always asks for its own name, so NameNotFoundException is wrapped as
      // unchecked.
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  private String getRegistrationId(Context context) {
    final SharedPreferences prefs = DalreTra.getSettings();
    // An empty string marks "no registration id".
    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    if (registrationId.length() == 0) {
      registrationId = null;
    } else {
      // Check if app was updated; if so, it must clear registration ID
      // since the existing regID is not guaranteed to work with the new
      // app version.
      int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
      int currentVersion = getAppVersion(context);
      if (registeredVersion != currentVersion) {
        registrationId = null;
      }
    }
    return registrationId;
  }

  private void storeRegistrationId(Context context, String regId) {
    final SharedPreferences prefs = DalreTra.getSettings();
    int appVersion = getAppVersion(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PROPERTY_REG_ID, regId);
    editor.putInt(PROPERTY_APP_VERSION, appVersion);
    // commit writes synchronously. Callers run it on the background thread from registerForGCM.
    editor.commit();
  }

  private void registerSmsReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.provider.Telephony.SMS_RECEIVED");
    // Highest priority, so this receiver sees an ordered SMS broadcast before lower-priority
    // receivers.
    filter.setPriority(Integer.MAX_VALUE);
    getApplicationContext().registerReceiver(new SMSReceiver(), filter);
  }

  @Override
  public boolean onSearchRequested() {
    // Short-circuits: search starts only when a searchable is set and its onSearchRequested
    // returns true.
    return mSearchable != null && mSearchable.onSearchRequested() && super.onSearchRequested();
  }

  /**
   * Sets the object that handles search and starts the search.
   *
   * @param selector that will be used for search.
   * @return result of {@link #onSearchRequested()} that starts search process.
   */
  public boolean onSearchRequested(Searchable selector) {
    // Replaces any previous searchable, which also receives dismiss and select events from then
    // on.
    mSearchable = selector;
    return onSearchRequested();
  }

  public ContentProvider getActiveSearchSuggestProvider() {
    return mSearchable != null? mSearchable.getSuggestProvider() : null;
  }

  @Override
  public void onBackPressed() {
    // Back first hides the custom keyboard and clears focus. It navigates back only when no
    // keyboard was hidden.
    if (ZenUtils.hideCustomKeyboard()) { // Hide keyboard from other activity as well
      if (getCurrentFocus() != null) {
        getCurrentFocus().clearFocus(); // Dismiss focus for returning back
      }
    } else {
      super.onBackPressed();
    }
  }
}
