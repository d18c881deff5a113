/*
 * Walks the setup wizard's steps in a fixed order, showing each step whose check passes and
 * skipping the others, then opens the main screen. Each step's done listener calls
 * startNextFragment again, so mIndex carries progress between calls. While a step is shown, the
 * next one is built ahead of time and its check started.
 */
package ru.dalretra.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import java.util.concurrent.FutureTask;

import ru.dalretra.android.R;
import ru.dalretra.android.fragments.WizardChallengeFragment;
import ru.dalretra.android.fragments.WizardCurrencyFragment;
import ru.dalretra.android.fragments.WizardSmsFragment;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.Profile;

/**
 * Shows the setup wizard screens one by one, then opens the main screen.
 */
public class WizardActivity extends ZenActivity {

  private static final Class<? extends WizardFragment>[] FRAGMENTS = new Class[] {
          WizardCurrencyFragment.class,
          WizardSmsFragment.class,
          WizardChallengeFragment.class
  };

  private int mIndex = 0;
  private WizardFragment mPrepared;
  private int mPreparedIndex = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Profile.load();

    setContentView(R.layout.wizard_activity);
    startNextFragment();
  }

  private void startNextFragment() {
    Class<? extends WizardFragment> fragmentClass = null;
    while (mIndex < FRAGMENTS.length) {
      fragmentClass = FRAGMENTS[mIndex++];

      try {
        // mIndex is already advanced, so mIndex - 1 is this step's position; after step 0
        // prefetches index 1, the next call reuses that instance.
        WizardFragment fragment = mIndex - 1 == mPreparedIndex ?
                mPrepared : fragmentClass.getConstructor().newInstance();

        // A null future means show the step; otherwise get() waits for the check, and false moves
        // on to the next class.
        if (fragment.shouldStartInActivity(this) == null || fragment.shouldStartInActivity(this).get()) {
          fragment.addOnDoneListener(new Callback() {
            @Override
            public void onCompleted(Object... arguments) {
              startNextFragment();
            }
          });

          if (mIndex < FRAGMENTS.length) {
            try {
              mPrepared = FRAGMENTS[mIndex].getConstructor().newInstance();
              mPrepared.shouldStartInActivity(this);
              mPreparedIndex = mIndex;
            } catch (Exception e) {
              // The stale mPreparedIndex is below any later position, so that class is built
              // fresh.
              mPrepared = null;
            }
          }

          // The first step is added without animation; later steps replace it with open and close
          // animations.
          if(getSupportFragmentManager().getFragments() == null ) {
            getSupportFragmentManager().beginTransaction().add(R.id.modal_frame, (Fragment) fragment).commit();
          } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.fragment_open_enter,
                    R.anim.fragment_open_exit,
                    R.anim.fragment_close_enter,
                    R.anim.fragment_close_exit
            );
            fragmentTransaction.replace(R.id.modal_frame, (Fragment) fragment).commit();
          }

          return;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    startActivity(new Intent(this, MainActivity.class));
    finish();
  }

  public interface WizardFragment {
    FutureTask<Boolean> shouldStartInActivity(WizardActivity activity);

    void addOnDoneListener(Callback callback);
  }
}
