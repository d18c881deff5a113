/*
 * Entry screen that shows a sample pie chart and lets the user register, log in or sign in with
 * Google. The Google path connects a GoogleApiClient and keeps the id token it reports. On
 * connection the token is passed to DalreTraAPI.authorize, and on success handleSignInSuccess
 * decides between the wizard and the main screen before onSignIn starts it. mSignInClicked and
 * mIntentInProgress track the flow across callbacks and configuration changes. setSignInClicked
 * keeps the progress wheel, progress line and button state in step with them.
 */
package ru.dalretra.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.suggest.Month;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.WizardNotification;
import ru.dalretra.android.widget.PieChart;

public class EnterActivity extends ZenActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ServerAuthCodeCallbacks {
    private static final int REQUEST_SIGN_IN = 0;
    private static final int REQUEST_SIGN_IN_GOOGLE = 1;

    private View mProgressLine;
    private ProgressWheel mProgressBar;
    protected Button mGoogleSignInButton;

    private static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    private GoogleApiClient mGoogleApiClient;
    private boolean mIntentInProgress;
    protected boolean mSignInClicked;
    private String mIdToken;

    /**
     * Consecutive ranges: each starts where the previous one ends, and each takes the color at its
     * own index, 0 through 8.
     */
    private static final PieChart.Item PIE_CHART_ITEMS[] = new PieChart.Item[] {
            new PieChart.Item(0, 110, PieChart.getColor(0)),
            new PieChart.Item(110, 170, PieChart.getColor(1)),
            new PieChart.Item(170, 230, PieChart.getColor(2)),
            new PieChart.Item(230, 265, PieChart.getColor(3)),
            new PieChart.Item(265, 300, PieChart.getColor(4)),
            new PieChart.Item(300, 320, PieChart.getColor(5)),
            new PieChart.Item(320, 335, PieChart.getColor(6)),
            new PieChart.Item(335, 350, PieChart.getColor(7)),
            new PieChart.Item(350, 361, PieChart.getColor(8))
    };

    /**
     * A null isRegistered counts as false, so the local database then decides whether to show the
     * wizard. onError is called without a null check, so callers must pass one.
     */
    public static void handleSignInSuccess(Activity activity, Boolean isRegistered, final Runnable onError) {
        boolean showWizard = isRegistered == null ? false : isRegistered;
        if (!showWizard) {
            // An account without transactions and reminders is treated as new
            Cursor cursor = null;
            try {
                SQLiteDatabase db = WorkWithDataBase.getDb();
                String sql = "SELECT (SELECT count(*) FROM `transaction` WHERE state IS NULL) + " +
                        "(SELECT count(*) FROM `reminder`)";
                cursor = db.rawQuery(sql, null);
                // The wizard is shown only when the sum of stateless transactions and reminders is
                // exactly zero; an empty cursor leaves it false.
                showWizard = cursor.moveToFirst() && cursor.getInt(0) == 0;
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (showWizard) {
            WizardNotification.scheduleNotifications();
        }

        final boolean finalShowWizard = showWizard;
        // Starting an activity must happen on the main thread; onError runs there too, after
        // onSignIn has already logged out.
        DalreTra.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!onSignIn(activity, finalShowWizard)) {
                    onError.run();
                }
            }
        });
    }

    /**
     * Returns false and logs out when the reloaded profile has no user or no accounts. Otherwise
     * it opens the wizard or the main screen in a cleared task, reports RESULT_OK and finishes the
     * calling activity.
     */
    private static boolean onSignIn(Activity activity, boolean showWizard) {
        Profile.reload();
        if (Profile.getUser() == null || Profile.accounts.size() == 0) {
            DalreTra.logout();
            return false;
        }
        DalreTra.registerUserIdentifier();
        MainActivity.setLastShownTimestamp();
        Intent i;
        if (showWizard) {
            i = new Intent(activity, WizardActivity.class);
        } else {
            i = new Intent(activity, MainActivity.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Short-circuit order matters: onSignIn is tried only for this exact class when no
        // authorization is needed. Subclasses, and any failed sign-in, get the enter layout
        // instead.
        if (getClass() != EnterActivity.class || OAuthUtils.shouldAuthorize()
                || !onSignIn(this, false)) {
            initLayout();
            initGoogleSignInButton();
        }
    }

    protected void initLayout() {
        setContentView(R.layout.enter_activity);

        Month month = new Month(new Date());
        // Keeps the last two digits of the year: a year ending in 07 gives 7, which the title pads
        // to "07".
        final int year = month.year - month.year / 100 * 100;
        final PieChart.Info info = new PieChart.Info();
        info.sum = ZenUtils.getFormattedSum(new BigDecimal(145620), null, true);
        // Passes month.month - 1 to getMonthFullTitle.
        info.title = ZenUtils.capitalize(ZenUtils.getMonthFullTitle(month.month - 1)) + " '"
                + (year < 10 ? "0" : "") + String.valueOf(year);
        PieChart pieChart = (PieChart) findViewById(R.id.pie_chart);
        pieChart.setAdapter(new PieChart.Adapter() {
            @Override
            public PieChart.Item[] getItems(PieChart pieChart) {
                return PIE_CHART_ITEMS;
            }

            @Override
            public PieChart.Info getInfo(PieChart pieChart) {
                return info;
            }
        });
        pieChart.reloadData(false);

        findViewById(R.id.register_button).setOnClickListener(view -> {
            // Ignored while a Google sign-in is running; a successful result finishes this screen
            // in onActivityResult.
            if (!mSignInClicked) {
                Intent intent = new Intent(EnterActivity.this, SignInActivity.class);
                intent.putExtra("ru.dalretra.android.SignInActivity.TYPE_KEY", SignInActivity.TYPE_REGISTER);
                startActivityForResult(intent, REQUEST_SIGN_IN);
            }
        });

        findViewById(R.id.login_button).setOnClickListener(view -> {
            if (!mSignInClicked) {
                Intent intent = new Intent(EnterActivity.this, SignInActivity.class);
                intent.putExtra("ru.dalretra.android.SignInActivity.TYPE_KEY", SignInActivity.TYPE_LOGIN);
                startActivityForResult(intent, REQUEST_SIGN_IN);
            }
        });
    }

    /**
     * Needs the views from initLayout, and must run before anything calls setSignInClicked, which
     * uses the progress views.
     */
    protected void initGoogleSignInButton() {
        mProgressLine = findViewById(R.id.progress_line);
        mProgressBar = (ProgressWheel) findViewById(R.id.progress_bar);
        mProgressBar.stopSpinning();
        mProgressBar.setVisibility(View.GONE);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(new Scope(Scopes.EMAIL))
                .addScope(new Scope(Scopes.OPEN_ID))
                .requestServerAuthCode(GOOGLE_CLIENT_ID, this)
                .build();

        mGoogleSignInButton = (Button) findViewById(R.id.parse_button);
        mGoogleSignInButton.setOnClickListener(view -> {
            // A second tap is ignored while a sign-in or connection attempt is running.
            if (!mSignInClicked && !mGoogleApiClient.isConnecting()) {
                setSignInClicked(true);
                // Clearing the token means a stale token from an earlier attempt can't be sent;
                // disconnecting first makes connect() deliver fresh callbacks.
                mIdToken = null;
                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
                mGoogleApiClient.connect();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both flags stops a recreated activity from starting a second resolution or
        // accepting clicks mid-flow.
        outState.putBoolean("intentInProgress", mIntentInProgress);
        outState.putBoolean("signInClicked", mSignInClicked);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mIntentInProgress = savedInstanceState.getBoolean("intentInProgress");
        setSignInClicked(savedInstanceState.getBoolean("signInClicked"));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures are ignored unless the user started the sign-in.
        if (mSignInClicked) {
            // Only one resolution intent may be in flight. If a send fails, the flag is cleared
            // and connecting is retried.
            if (!mIntentInProgress && connectionResult.hasResolution()) {
                try {
                    mIntentInProgress = true;
                    connectionResult.startResolutionForResult(this, REQUEST_SIGN_IN_GOOGLE);
                } catch (IntentSender.SendIntentException ignored) {
                    mIntentInProgress = false;
                    mGoogleApiClient.connect();
                }
            } else {
                // Reached when a resolution is already running or none exists; with trySilent
                // false this always ends in an error alert.
                onConnectionComplete(false);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Success here still depends on onUploadServerAuthCode having stored a token beforehand.
        onConnectionComplete(true);
    }

    @Override
    public CheckResult onCheckServerAuthorization(String idToken, Set<Scope> scopeSet) {
        HashSet<Scope> serverScopeSet = new HashSet<>();
        serverScopeSet.add(new Scope(Scopes.EMAIL));
        serverScopeSet.add(new Scope(Scopes.OPEN_ID));
        // Always reports that server authorization is required for the email and openid scopes,
        // whatever the client already has.
        return CheckResult.newAuthRequiredResult(serverScopeSet);
    }

    @Override
    public boolean onUploadServerAuthCode(String idToken, String serverAuthCode) {
        // Only the id token is kept for DalreTraAPI.authorize; the server auth code is not used.
        mIdToken = idToken;
        return true;
    }

    @Override
    public String getScreenName() {
        return "Начальный экран";
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_SIGN_IN:
                if (responseCode == RESULT_OK) {
                    // Only a successful result closes this screen; a cancelled sign-in screen
                    // returns here.
                    finish();
                }
                break;
            case REQUEST_SIGN_IN_GOOGLE:
                // The resolution has finished either way, so a later failure may start a new one.
                mIntentInProgress = false;
                if (responseCode == RESULT_OK) {
                    if (!mGoogleApiClient.isConnected()) {
                        // After the user resolves the problem, a reconnect lets onConnected or
                        // onConnectionFailed run again.
                        mGoogleApiClient.reconnect();
                    }
                } else {
                    onConnectionComplete(false);
                }
                break;
        }
    }

    protected void setSignInClicked(boolean value) {
        // Acts only on a real change, so repeated calls don't restart the spinner. The progress
        // line is reset to zero width in both directions.
        if (mSignInClicked != value) {
            mSignInClicked = value;
            mProgressLine.getLayoutParams().width = 0;
            mProgressLine.requestLayout();
            if (value) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.spin();
            } else {
                mProgressBar.stopSpinning();
                mProgressBar.setVisibility(View.GONE);
            }
            if (mGoogleSignInButton != null) {
                // The button may not exist yet, so it is null-checked.
                mGoogleSignInButton.setEnabled(!value);
            }
        }
    }

    /**
     * Resets the sign-in state before alerting, with the common error text when message is null.
     * The user is logged out once the alert completes.
     */
    protected void handleError(String message) {
        setSignInClicked(false);
        if (message == null) {
            message = getString(R.string.error_common);
        }
        ZenUtils.alert(null, message, new Callback() {
            @Override
            public void onCompleted(Object... params) {
                DalreTra.logout();
            }
        });
    }

    /**
     * The client is always disconnected first. The attempt goes ahead only when asked and a token
     * was received; for example, connected with mIdToken still null leads to handleError(null).
     */
    private void onConnectionComplete(boolean trySilent) {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        if (trySilent) {
            trySilent = mIdToken != null;
        }
        if (!trySilent) {
            handleError(null);
        } else {
            DalreTraAPI.authorize(mIdToken, new DalreTraAPI.SignInListener() {
                @Override
                public void onStart() {
                    DalreTra.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Once authorization starts, the spinner is hidden and the progress
                            // line shows progress from here on.
                            mProgressBar.stopSpinning();
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onProgress(final float value) {
                    DalreTra.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // value is treated as a fraction of the button width and rounded up:
                            // 0.25 on a 400-pixel button gives 100 pixels. Layout is requested
                            // only when the width changes.
                            int width = (int) Math.ceil(value * mGoogleSignInButton.getWidth());
                            if (width != mProgressLine.getLayoutParams().width) {
                                mProgressLine.getLayoutParams().width = width;
                                mProgressLine.requestLayout();
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(Long zenUserId, String login, final Boolean isRegistered) {
                    // If the profile turns out unusable, the same error path runs with the common
                    // message.
                    handleSignInSuccess(EnterActivity.this, isRegistered, new Runnable() {
                        @Override
                        public void run() {
                            onError(null);
                        }
                    });
                }

                @Override
                public void onError(final String message) {
                    DalreTra.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The client may still be connected, so it is closed before the error
                            // is shown.
                            if (mGoogleApiClient.isConnected()) {
                                mGoogleApiClient.disconnect();
                            }
                            handleError(message);
                        }
                    });
                }
            });
        }
    }
}
