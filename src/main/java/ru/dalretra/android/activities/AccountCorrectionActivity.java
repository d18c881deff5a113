/*
 * Hosts an account correction screen: onCreate puts an AccountCorrectionFragment into the content
 * frame and builds an empty AlertDialog bound to this activity. getAlertDialog hands that dialog
 * to other code, and onPause dismisses it, so nothing it shows outlives the pause. The toolbar's
 * back arrow closes the screen with RESULT_CANCELED.
 */
package ru.dalretra.android.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.fragments.AccountCorrectionFragment;

public class AccountCorrectionActivity extends ToolbarActivity {
    public static final String START_BALANCE_CORRECTION = "START_BALANCE_CORRECTION";
    public static final String STATUS = "STATUS";
    public static final int REQUEST_CODE = 1;

    /**
     * Created in onCreate, so after that getAlertDialog never returns null; every pause dismisses
     * it.
     */
    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AccountCorrectionFragment fragment = new AccountCorrectionFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace keeps a single fragment in content_frame; onCreate runs again on recreation and
        // swaps in a new fragment each time.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

        // диалог, привязанный к текущей активити, закрывается в onPause
        // During onCreate this activity is not yet the one DalreTra reports as current (that is
        // the previous one, or none after a tray notification), so the dialog is built on this one.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        mAlertDialog = alertDialogBuilder.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // закрываем диалог
        mAlertDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void initLayout() {
        // The layout must contain content_frame and toolbar, since onCreate and initToolbar look
        // up those ids in it.
        setContentView(R.layout.empty_toolbar_activity);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();

        Toolbar menuToolbar = (Toolbar) findViewById(R.id.toolbar);
        menuToolbar.setTitle(R.string.account_correction_title);
        menuToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        menuToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller receives a cancellation with no result data.
                setResult(RESULT_CANCELED, null);
                finish();
            }

        });
    }

    /**
     * Other code configures and shows the dialog built in onCreate; whatever it shows is closed in
     * onPause.
     */
    public AlertDialog getAlertDialog() {
        return mAlertDialog;
    }
}
