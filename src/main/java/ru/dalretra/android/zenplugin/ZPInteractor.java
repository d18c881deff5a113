/*
 * Shows modal prompts on the main thread for a worker thread, and blocks that worker until the
 * user answers. Each call posts a Runnable through DalreTra.runOnMainThread and then waits on a
 * one-count CountDownLatch that every exit path of the dialog counts down. Results come back
 * through volatile fields that the main thread writes and the worker reads after the wait.
 * setCodeText can fill an open code dialog from elsewhere, matched by company.
 */
package ru.dalretra.android.zenplugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.fragments.PluginAccountsDialogFragment;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.android.widget.TextView;

/**
 * Communicate with UI thread
 */

public class ZPInteractor {

    /**
     * Company of the code dialog now open; setCodeText writes only when its argument equals this
     * value.
     */
    private volatile Long mCompany;
    private volatile EditText mCodeAlertEditText;
    /**
     * Static, so every instance shares it; retrieveCode clears it before each prompt.
     */
    private volatile static String mCode;
    private volatile String mException;

    /**
     * Does nothing unless a code dialog is showing; company must be non-null whenever one is,
     * since equals is called on it.
     */
    public void setCodeText(String code, Long company) {
        if (mCodeAlertEditText != null && mCompany != null && company.equals(mCompany))
            mCodeAlertEditText.setText(code);
    }

    /**
     * Returns the text entered when OK is pressed. Returns null if there is no current activity,
     * the dialog cannot be shown, it is cancelled, the wait is interrupted, or timeoutInMin
     * minutes pass first.
     */
    String retrieveCode(Long company, String comment, Object codeImage, int timeoutInMin, int inputType) {

        mCompany = company;

        final CountDownLatch latch = new CountDownLatch(1);
        // Cleared first so that a value left from an earlier prompt is not returned when this one
        // ends without OK.
        mCode = null;
        DalreTra.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ZenActivity zenActivity = DalreTra.getCurrentActivity();
                if (zenActivity == null) {
                    latch.countDown();
                } else {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(zenActivity);
                    final View layout = ZenUtils.inflateLayout(R.layout.plugin_code_popup);
                    mCodeAlertEditText = (EditText) layout.findViewById(R.id.code_text);
                    // TYPE_NULL keeps the input type set in the layout.
                    if (inputType != InputType.TYPE_NULL)
                        mCodeAlertEditText.setInputType(inputType);

                    TextView outTitleView = (TextView) layout.findViewById(R.id.message);
                    outTitleView.setText(comment);
                    alert.setCancelable(false);
                    alert.setView(layout);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Read the text before dropping the field reference; setting it to
                            // null stops setCodeText from writing into a closed dialog.
                            mCode = mCodeAlertEditText.getText().toString();
                            ZenUtils.hideSoftKeyboard(layout);
                            mCodeAlertEditText = null;
                            latch.countDown();
                        }
                    });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ZenUtils.hideSoftKeyboard(layout);
                            mCodeAlertEditText = null;
                            latch.countDown();
                        }
                    });
                    // If show throws, the latch is released at once so the caller does not wait
                    // out the whole timeout.
                    try {
                        alert.show();
                    } catch (Exception e) {
                        latch.countDown();
                    }
                }
            }
        });

        try {
            // The boolean from await is ignored: after a timeout mCode is returned as it stands,
            // null unless OK was pressed.
            latch.await(timeoutInMin, TimeUnit.MINUTES);
            return mCode;
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Returns null once the user adds, links or skips the account, after the matching listener
     * method has run on the main thread; otherwise returns a message tagged [IAE], [IFE] or [IIE].
     */
    String handleAccount(final Account account, final PluginAccountsDialogFragment.OnDialogResponseListener listener) {

        String exception;

        final CountDownLatch latch = new CountDownLatch(1);
        mException = null;

        DalreTra.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ZenActivity zenActivity = DalreTra.getCurrentActivity();
                if (zenActivity == null) {
                    mException = "[IAE] Error getting a current activity";
                    latch.countDown();
                } else {
                    FragmentManager fm = zenActivity.getSupportFragmentManager();

                    final PluginAccountsDialogFragment dialogFragment = new PluginAccountsDialogFragment();
                    dialogFragment.setShowsDialog(true);
                    dialogFragment.setCancelable(false);
                    dialogFragment.setAccount(account);
                    // Wraps the caller's listener so that each choice releases the latch after
                    // forwarding it.
                    dialogFragment.setListener(new PluginAccountsDialogFragment.OnDialogResponseListener() {
                        @Override
                        public void onAddAccount(Account account) {
                            listener.onAddAccount(account);
                            latch.countDown();
                        }

                        @Override
                        public void onLinkAccount(Account account) {
                            listener.onLinkAccount(account);
                            latch.countDown();
                        }

                        @Override
                        public void onSkipAccount() {
                            listener.onSkipAccount();
                            latch.countDown();
                        }
                    });
                    try {
                        dialogFragment.show(fm, null);
                    } catch (Exception e) {
                        mException = String.format("[IFE] Error while fragment showing. Details: '%s'", e.toString());
                        latch.countDown();
                    }
                }
            }
        });

        try {
            // After ten minutes without a choice the wait ends and mException is returned, which
            // is null unless an error was recorded.
            latch.await(10, TimeUnit.MINUTES);
            exception = mException;
        } catch (InterruptedException e) {
            exception = String.format("[IIE] Interrupt exception. Details: '%s'", e.getMessage());
        }

        return exception;
    }
}
