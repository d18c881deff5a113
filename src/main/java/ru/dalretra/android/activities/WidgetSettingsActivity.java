/*
 * Opens the settings editor for one widget kind, chosen by a string extra. The base onCreate sets
 * the empty toolbar layout and the back-arrow toolbar first; this onCreate then picks the matching
 * fragment and puts it in the content frame, and the back arrow ends the screen with a cancelled
 * result.
 */
package ru.dalretra.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.fragments.EditRequiredChallengeFragment;
import ru.dalretra.android.fragments.EditSumForPeriodChallengeFragment;
import ru.dalretra.android.fragments.SavingsWidgetSettingsFragment;

public class WidgetSettingsActivity extends ToolbarActivity {
  public static final String EXTRA_WIDGET_TYPE = "EXTRA_WIDGET_TYPE";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DalreTra.startUxCamSessionIfNeeded();

    Fragment fragment = null;
    // An unknown or missing widget type leaves fragment null, so the frame stays empty.
    if ("50/20/30".equals(getIntent().getStringExtra(EXTRA_WIDGET_TYPE)))
      fragment = new EditRequiredChallengeFragment();
    else if ("sum_for_period".equals(getIntent().getStringExtra(EXTRA_WIDGET_TYPE)))
      fragment = new EditSumForPeriodChallengeFragment();
    else if ("WIDGET_TYPE_SAVINGS".equals(getIntent().getStringExtra(EXTRA_WIDGET_TYPE)))
      fragment = new SavingsWidgetSettingsFragment();

    // Added only on a fresh start; after recreation the fragment manager restores the earlier
    // fragment, and a new instance would replace it along with its state.
    if (fragment != null && savedInstanceState == null)
      getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void initLayout() {
    setContentView(R.layout.empty_toolbar_activity);
  }

  @Override
  protected void initToolbar() {
    super.initToolbar();
    mToolbar.setTitle(R.string.challenge_settings_title);

    mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    mToolbar.setNavigationOnClickListener(v -> {
      setResult(Activity.RESULT_CANCELED, null);
      finish();
    });

  }

}
