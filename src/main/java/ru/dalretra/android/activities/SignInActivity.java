/*
 * Runs the combined login and registration screen: one activity whose mode, login or register,
 * comes from an intent extra and can be flipped by the question link under the button. Three text
 * inputs copy their text into plain string fields when they lose focus, and validation also pulls
 * from the input still focused. A valid tap on the sign-in button calls the authorize or register
 * API, chosen by whether the email input is visible. The API reports back through one listener
 * that moves its updates to the main thread to drive a progress line and restore the controls on
 * failure.
 */
package ru.dalretra.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;

import com.helpshift.support.Support;
import com.pnikosis.materialishprogress.ProgressWheel;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.android.widget.ImageView;
import ru.dalretra.android.widget.TextView;

public class SignInActivity extends EnterActivity {

    /**
     * Intent extra that picks the starting mode; a missing extra means login, and any value other
     * than TYPE_REGISTER is also treated as login by setType.
     */
    public static final String TYPE_KEY = "ru.dalretra.android.SignInActivity.TYPE_KEY";
    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_REGISTER = 1;

    /**
     * Cached input values, filled only by fillFromInput; the login is stored trimmed and the
     * password as typed.
     */
    private String mLogin;
    private String mPassword;
    private String mEmail;

    private EditText mEmailInput;
    private TextView mEmailRecommendationLabel;
    private Button mSignInButton;
    private ProgressWheel mSignInProgressBar;
    private View mSignInProgressLine;
    private TextView mTitleLabel;
    private TextView mSignInQuestionLabel;
    private TextView mSignInQuestionActionLabel;
    /**
     * Last input that gained focus; it is not cleared when focus leaves, so it can point at an
     * input that no longer has focus.
     */
    private EditText mFocusedInput;
    private DalreTraAPI.SignInListener mSignInListener;
    private EditText mPasswordInput;

    @Override
    public String getScreenName() {
        // Returns null here; setType reports the screen itself, so the report follows mode
        // switches.
        return null;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.signin_activity);
        findViewById(R.id.chat_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support.showConversation(SignInActivity.this);
            }
        });
        // Gaining focus records the input so validate and the keyboard-hiding code can reach it;
        // losing focus copies its text into the cached field for that input.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText input = (EditText) view;
                if (hasFocus) {
                    mFocusedInput = input;
                } else {
                    fillFromInput(input);
                }
            }
        };
        findViewById(R.id.login_input).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.password_input).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.email_input).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mPasswordInput = (EditText) findViewById(R.id.password_input);
        // The visibility flag lives inside this listener and starts false, so the first tap
        // reveals the password and the next one masks it again.
        findViewById(R.id.show_password_button).setOnClickListener(new View.OnClickListener() {
            private boolean mPasswordVisible;

            @Override
            public void onClick(View view) {
                final ImageView button = (ImageView) view;
                if (!mPasswordVisible) {
                    // A null transformation method makes the field display its characters as plain
                    // text.
                    mPasswordInput.setTransformationMethod(null);
                    mPasswordVisible = true;
                    button.setImageResource(R.drawable.password_show);
                } else {
                    mPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mPasswordVisible = false;
                    button.setImageResource(R.drawable.password_hide);
                }
            }
        });
        mEmailInput = (EditText) findViewById(R.id.email_input);
        mEmailRecommendationLabel = (TextView) findViewById(R.id.email_recommendation_label);
        mTitleLabel = (TextView) findViewById(R.id.title_label);
        mSignInQuestionActionLabel = (TextView) findViewById(R.id.signin_question_button);
        mSignInQuestionLabel = (TextView) findViewById(R.id.signin_question_label);
        // The listener is built before mSignInButton and the progress views are assigned, which
        // works because its callbacks read those fields only when they run, after a click.
        mSignInListener = new DalreTraAPI.SignInListener() {

            // Holds the button text from before onStart; it stays null if an error arrives before
            // onStart, and onError then leaves the text alone.
            private CharSequence mSignInButtonTitle;

            @Override
            public void onStart() {
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Saves the current label so onError can put it back after replacing it
                        // with the sync text.
                        mSignInButtonTitle = mSignInButton.getText();
                        mSignInButton.setText(R.string.sync);
                        // The spinner shown on click is hidden once the request starts, and the
                        // progress line takes over.
                        mSignInProgressBar.stopSpinning();
                        mSignInProgressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onProgress(final float progress) {
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Line width is the progress fraction times the button width, rounded up;
                        // for example 0.25 of a 400 px button gives 100 px. The layout is
                        // requested only when the width actually changes.
                        final int width = (int) Math.ceil(progress * mSignInButton.getWidth());
                        if (width != mSignInProgressLine.getLayoutParams().width) {
                            mSignInProgressLine.getLayoutParams().width = width;
                            mSignInProgressLine.requestLayout();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(Long userId, String userLogin, Boolean registered) {
                // Success handling is delegated to the shared EnterActivity helper; its fallback
                // runnable calls onError(null), so a failure after sign-in resets the controls the
                // same way an API error does.
                EnterActivity.handleSignInSuccess(SignInActivity.this, registered, new Runnable() {
                    @Override
                    public void run() {
                        onError(null);
                    }
                });
            }

            @Override
            public void onError(final String error) {
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Collapses the progress line and re-enables the button and the mode link
                        // that the click handler disabled, then reports the error, which may be
                        // null when it comes from the success fallback.
                        mSignInProgressLine.getLayoutParams().width = 0;
                        mSignInProgressLine.requestLayout();
                        if (mSignInButtonTitle != null) {
                            mSignInButton.setText(mSignInButtonTitle);
                        }
                        mSignInButton.setEnabled(true);
                        mSignInQuestionActionLabel.setEnabled(true);
                        mSignInProgressBar.stopSpinning();
                        mSignInProgressBar.setVisibility(View.GONE);
                        handleError(error);
                    }
                });
            }
        };
        mSignInProgressLine = findViewById(R.id.sigin_progress_line);
        mSignInProgressBar = (ProgressWheel) findViewById(R.id.sigin_progress_bar);
        mSignInProgressBar.stopSpinning();
        mSignInProgressBar.setVisibility(View.GONE);
        mSignInButton = (Button) findViewById(R.id.signin_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mSignInClicked blocks a second request while one is in flight; it is set here
                // only after validation passes, so invalid input can be corrected and resubmitted.
                if (!mSignInClicked) {
                    final String error = validate();
                    if (error != null) {
                        handleError(error);
                    } else {
                        mSignInClicked = true;
                        if (mFocusedInput != null) {
                            ZenUtils.hideSoftKeyboard(mFocusedInput);
                        }
                        mSignInButton.setEnabled(false);
                        mSignInQuestionActionLabel.setEnabled(false);
                        mSignInProgressBar.setVisibility(View.VISIBLE);
                        mSignInProgressBar.spin();
                        // Any current session is cleared before new credentials are sent.
                        DalreTra.logout();
                        // A hidden email input means login mode; register mode also records the
                        // first launch time.
                        if (mEmailInput.getVisibility() == View.GONE) {
                            DalreTraAPI.authorize(mLogin, mPassword, mSignInListener);
                        } else {
                            DalreTraAPI.register(mLogin, mPassword, mEmail, mSignInListener);
                            DalreTra.setFirstLaunchTime();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void initGoogleSignInButton() {
        super.initGoogleSignInButton();
        final Intent intent = getIntent();
        // Defaults to TYPE_LOGIN when the extra is absent.
        final int type = intent.getIntExtra(TYPE_KEY, TYPE_LOGIN);
        // setType writes to mGoogleSignInButton, so it runs only after the superclass call.
        setType(type);
    }

    @Override
    protected void setSignInClicked(boolean clicked) {
        // When the click flag is set to true, including through the superclass, the soft keyboard
        // of the last focused input is hidden as well.
        super.setSignInClicked(clicked);
        if (clicked && mFocusedInput != null) {
            ZenUtils.hideSoftKeyboard(mFocusedInput);
        }
    }

    /**
     * Reconfigures the labels and links for the given mode; the mode links call this method again,
     * so the screen can switch back and forth. Each call reports the screen under the name for its
     * mode, and the cached email is kept when the email input is hidden.
     */
    private void setType(int type) {
        if (type == TYPE_REGISTER) {
            mEmailInput.setVisibility(View.VISIBLE);
            mEmailRecommendationLabel.setVisibility(View.VISIBLE);
            mTitleLabel.setText(R.string.enter_registerTitle);
            mSignInButton.setText(R.string.enter_register);
            // In register mode the question label gets plain text, which replaces the clickable
            // restore text set in login mode.
            mSignInQuestionLabel.setText(R.string.enter_haveAccount);
            mGoogleSignInButton.setText(R.string.enter_googleRegister);
            TextView.setClickableText(mSignInQuestionActionLabel, getString(R.string.enter_signIn), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setType(TYPE_LOGIN);
                }
            });
            DalreTra.reportScreen("\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f");
        } else {
            mEmailInput.setVisibility(View.GONE);
            mEmailRecommendationLabel.setVisibility(View.GONE);
            mTitleLabel.setText(R.string.enter_signInTitle);
            mSignInButton.setText(R.string.enter_signIn);
            // In login mode the question label becomes a link to a dialog with three choices: open
            // the restore page in a web view, open the support conversation, or cancel.
            TextView.setClickableText(mSignInQuestionLabel, getString(R.string.enter_restoreAlertRestore), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(SignInActivity.this)
                            .setTitle(ZenUtils.getString(R.string.enter_restoreAlertTitle))
                            .setMessage(ZenUtils.getString(R.string.enter_restoreAlertMessage))
                            .setPositiveButton(ZenUtils.getString(R.string.enter_restoreAlertRestore), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(SignInActivity.this, WebViewActivity.class);
                                    intent.putExtra("EXTRA_URL", "https://budget-app.example/");
                                    intent.putExtra("EXTRA_TITLE", ZenUtils.getString(R.string.enter_passwordRestoring));
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(ZenUtils.getString(R.string.enter_restoreAlertWriteSupport), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Support.showConversation(SignInActivity.this);
                                    dialog.dismiss();
                                }
                            })
                            .setNeutralButton(ZenUtils.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            });
            mGoogleSignInButton.setText(R.string.enter_googleSignIn);
            TextView.setClickableText(mSignInQuestionActionLabel, getString(R.string.enter_register), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setType(TYPE_REGISTER);
                }
            });
            DalreTra.reportScreen("\u0412\u0445\u043e\u0434");
        }
    }

    private void fillFromInput(EditText input) {
        if (input != null) {
            final int id = input.getId();
            // A null Editable is stored as null, and validate treats that the same as an empty
            // value.
            String value = input.getText() == null ? null : input.getText().toString();
            if (id == R.id.login_input) {
                if (value != null) {
                    // Only the login is trimmed and written back into the field, so leading or
                    // trailing spaces never reach the API; the password keeps spaces as typed.
                    value = value.trim();
                    input.setText(value);
                }
                mLogin = value;
            } else if (id == R.id.password_input) {
                mPassword = value;
            } else {
                mEmail = value;
            }
        }
    }

    private String validate() {
        // The focused input has not fired its focus-lost event yet, so its text is read now;
        // without this, the last edit would be missed.
        fillFromInput(mFocusedInput);
        // Checks run in order and return the first message: missing login, then missing password,
        // then a bad email.
        if (mLogin == null || mLogin.length() == 0) {
            return getResources().getString(R.string.addUser_enterLogin);
        } else if (mPassword == null || mPassword.length() == 0) {
            return getResources().getString(R.string.enter_enterPassword);
        } else if (!(mEmail == null || mEmail.length() == 0) && !mEmail.contains("@")) {
            return getResources().getString(R.string.addUser_invalidEmail);
        }
        return null;
    }
}
