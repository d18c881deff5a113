/*
 * Runs a four-digit PIN screen that either checks input against the stored PIN or, when none is
 * stored, has the user create one by typing it twice. Keypad taps build mNumber through onClick,
 * the circles mirror its length, and a fourth digit triggers onPinEntered after a short delay. A
 * match, a confirmed new PIN and a fingerprint success all go through finish, which notifies the
 * host activity; too many wrong entries end in logout and a return to EnterActivity. Fingerprint
 * listening starts on each resume and is cancelled on each pause.
 */
package ru.dalretra.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EnterActivity;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.TableLayout;
import ru.dalretra.android.widget.TextView;

public class PinFragment extends ZenFragment implements View.OnClickListener {
    /**
     * Wrong entries allowed in a row: with 5, the fifth consecutive wrong entry logs the user out.
     */
    public static final int PIN_ATTEMPT_COUNT = 5;

    private View mPinHolder;

    private View mCircle1;
    private View mCircle2;
    private View mCircle3;
    private View mCircle4;

    private TextView mResetButton;
    private TextView mTitleLabel;

    /**
     * Digits typed so far, never longer than four characters.
     */
    private String mNumber = "";
    /**
     * First entry of a new PIN, held while the user repeats it; empty means the first step is
     * still pending.
     */
    private String mSetPin = "";

    private OnPinEnteredListener mListener;

    /**
     * Counts down on each wrong entry and is kept across stops and starts of this screen until
     * the right PIN is entered.
     */
    private int mAttempt = PIN_ATTEMPT_COUNT;

    /**
     * Replaced on every resume, because a signal cancelled in onPause cannot start a new
     * fingerprint request.
     */
    private CancellationSignal mCancellationSignal;
    private ImageView mFingerprintImage;

    public interface OnPinEnteredListener {
        void onPinEntered(PinFragment dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnPinEnteredListener; any other activity makes this
        // cast throw.
        mListener = (OnPinEnteredListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCancellationSignal = new CancellationSignal();
        requestFingerprintIfPossible();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_fragment, container, false);
        mTitleLabel = (TextView) view.findViewById(R.id.text_label);
        mFingerprintImage = (ImageView) view.findViewById(R.id.fingerprint);
        TableLayout numPad = (TableLayout) view.findViewById(R.id.numpad);

        // Only children with a tag act as keys, and the tag is the text appended to the PIN, so
        // untagged children stay inert.
        for (int i = 0; i < numPad.getChildCount(); i++) {
            View child = numPad.getChildAt(i);
            if (child.getTag() != null) {
                child.setOnClickListener(this);
                try {
                    Button b = (Button) child;
                    b.setTypeface(ZenUtils.getAssetTypeface("roboto_regular"));
                } catch (Exception ex) {
                    // игнорируем ошибки с меняем шрифта на кнопке
                }
            }
        }

        // The backspace button goes through the same onClick, which reads its tag and expects the
        // string "bsp".
        view.findViewById(R.id.bspbtn).setOnClickListener(this);
        mPinHolder = view.findViewById(R.id.pinholder);
        mCircle1 = view.findViewById(R.id.pin1);
        mCircle2 = view.findViewById(R.id.pin2);
        mCircle3 = view.findViewById(R.id.pin3);
        mCircle4 = view.findViewById(R.id.pin4);

        mResetButton = (TextView) view.findViewById(R.id.reset_pin);
        TextView.setClickableText(mResetButton, getResources().getString(R.string.pinCode_clear), v -> resetPin());

        updateTitle();

        return view;
    }

    private void requestFingerprintIfPossible() {
        // The icon is hidden first and shown again only when fingerprint hardware is detected.
        if (mFingerprintImage != null) {
            mFingerprintImage.setVisibility(View.GONE);
        }
        // Fingerprint APIs exist from API 23 (M); the permission check comes before the system
        // service is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Activity.FINGERPRINT_SERVICE);

            if (fingerprintManager.isHardwareDetected()) {
                KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Activity.KEYGUARD_SERVICE);
                // Authentication starts only with a secure lock screen and at least one enrolled
                // finger; the icon below is shown whenever hardware exists, even if this check
                // fails.
                if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
                    FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        }

                        @Override
                        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                            Context context = DalreTra.getContext();
                            if (context != null) {
                                Toast.makeText(context, helpString, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            // A recognised fingerprint counts as a correct PIN, which also
                            // restores the attempt counter.
                            finish();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                        }
                    };
                    // No crypto object is used; the signal unwrapped from the compat wrapper lets
                    // onPause stop this request.
                    fingerprintManager.authenticate(null,
                            (android.os.CancellationSignal) mCancellationSignal.getCancellationSignalObject(),
                            0, callback, null);
                }
                if (mFingerprintImage != null) {
                    mFingerprintImage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening for fingerprints while the screen is not in front.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start drops any partial input.
        clear();
        // The stored PIN may have been set or removed while stopped, so the title and reset link
        // are recomputed.
        updateTitle();
    }

    @Override
    public boolean shouldDisableMenu() {
        return true;
    }

    private void setWindowTitle(int titleId) {
        mTitleLabel.setText(titleId);
    }

    private int getWindowTitle() {
        // A non-empty stored PIN means verifying; an empty one means creating.
        return DalreTra.getPin().length() > 0 ? R.string.pinCode_enter : R.string.pinCode_create;
    }

    private void finish() {
        // A success restores the full allowance, so the next lock starts again from five attempts.
        mAttempt = PIN_ATTEMPT_COUNT;
        if (mListener != null) {
            mListener.onPinEntered(this);
        }
    }

    private void updatePinView() {
        mCircle1.setBackgroundResource(R.drawable.circle_empty);
        mCircle2.setBackgroundResource(R.drawable.circle_empty);
        mCircle3.setBackgroundResource(R.drawable.circle_empty);
        mCircle4.setBackgroundResource(R.drawable.circle_empty);
        // Circles fill left to right by input length, e.g. "12" fills the first two and leaves the
        // other two empty.
        if (mNumber.length() > 0) {
            mCircle1.setBackgroundResource(R.drawable.circle_red);
        }
        if (mNumber.length() > 1) {
            mCircle2.setBackgroundResource(R.drawable.circle_red);
        }
        if (mNumber.length() > 2) {
            mCircle3.setBackgroundResource(R.drawable.circle_red);
        }
        if (mNumber.length() > 3) {
            mCircle4.setBackgroundResource(R.drawable.circle_red);
        }
    }

    private void onPinEntered() {
        if (DalreTra.getPin().length() > 0) {
            //
            // Нужно ввести существующий pin
            //
            if (DalreTra.getPin().equals(mNumber)) {
                finish();
            } else {
                // Pre-decrement: starting from 5 the counter reads 4, 3, 2, 1 after four misses,
                // each with a warning, and 0 on the fifth, which resets the PIN.
                if (--mAttempt < 1) {
                    resetPin();
                } else {
                    ZenUtils.warning(getLastActivity().getResources().getQuantityString(R.plurals.pinCode_wrong, mAttempt, mAttempt));
                    // mNumber is not cleared here; the shake animation clears it when it ends.
                    startWrongPinAnimation();
                }
            }
        } else {
            if (mSetPin.length() == 0) {
                //
                // Нужно присвоить новый pin, шаг 1
                //
                mSetPin = mNumber;
                // Emptied so the repeat starts from blank circles while mSetPin keeps the first
                // entry.
                mNumber = "";
                setWindowTitle(R.string.pinCode_repeat);
            } else {
                //
                // Нужно присвоить новый pin, шаг 2
                //
                if (mSetPin.equals(mNumber)) {
                    // шаг 2 ок
                    DalreTra.setPinUsed(true);
                    // Stored only after both entries match, and marked as in use just before.
                    DalreTra.setPin(mNumber);
                    finish();
                } else {
                    // шаг 2 - неудачно
                    ZenUtils.message(R.string.pinCode_notEqual);
                    // A mismatch restarts creation from step one, dropping both entries.
                    setWindowTitle(R.string.pinCode_create);
                    mNumber = "";
                    mSetPin = "";
                    startWrongPinAnimation();
                }
            }
        }
        // Redraws the circles for whichever branch above changed mNumber.
        updatePinView();
    }

    private void startWrongPinAnimation() {
        // One-element array so the anonymous listener can increment a counter captured from this
        // method.
        final int[] animCount = {0};
        Animation a = new TranslateAnimation(0, 20, 0, 0);
        final Animation aLeft = new TranslateAnimation(20, -20, 0, 0);
        final Animation aRight = new TranslateAnimation(-20, 20, 0, 0);
        final Animation aReset = new TranslateAnimation(20, 0, 0, 0);

        final Animation.AnimationListener listener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (mPinHolder != null) {
                    // Trace: the ends of a, aLeft, aRight, aLeft and aRight bring the count to 1
                    // through 5; odd counts start aLeft, even ones aRight, and the fifth end
                    // starts aReset, giving right, left, right, left, right, then back to centre.
                    if (++animCount[0] < 5) {
                        if (animCount[0] % 2 == 0) {
                            mPinHolder.startAnimation(aRight);
                        } else {
                            mPinHolder.startAnimation(aLeft);
                        }
                    } else {
                        mPinHolder.startAnimation(aReset);
                    }
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Total shake time: 30 + 4 × 60 + 30 = 300 ms.
        a.setDuration(30);
        a.setAnimationListener(listener);
        aLeft.setDuration(60);
        aLeft.setAnimationListener(listener);
        aRight.setDuration(60);
        aRight.setAnimationListener(listener);
        aReset.setDuration(30);
        aReset.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Input is cleared only once the shake finishes, so the wrong digits stay visible
                // during it.
                clear();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        mPinHolder.startAnimation(a);
    }

    private void updateTitle() {
        if (DalreTra.getPin().length() > 0) {
            // The reset link is offered only when a PIN exists; INVISIBLE keeps its space so the
            // layout does not shift.
            mResetButton.setVisibility(View.VISIBLE);
        } else {
            mResetButton.setVisibility(View.INVISIBLE);
        }
        setWindowTitle(getWindowTitle());
    }

    private void clear() {
        // Also drops a pending first entry of a new PIN, so creation restarts at step one.
        mNumber = "";
        mSetPin = "";
        updatePinView();
    }

    private void resetPin() {
        // тут надо как-то завершить работу, а затем открыть авторизацию заново
        DalreTra.logout();
        Intent i = new Intent(getLastActivity(), EnterActivity.class);
        getLastActivity().startActivity(i);
        getLastActivity().finish();
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive after the view is gone are ignored.
        if (getView() != null) {
            String key = (String) v.getTag();
            if (key.equals("bsp")) {
                if (mNumber.length() > 0) {
                    mNumber = mNumber.substring(0, mNumber.length() - 1);
                }
            } else {
                // Digits beyond the fourth are dropped.
                if (mNumber.length() < 4) {
                    mNumber += key;
                }
            }
            updatePinView();

            if (mNumber.length() == 4) {
                // The 100 ms delay lets the fourth circle draw before the entry is checked and
                // possibly cleared.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onPinEntered();
                    }
                }, 100);
            }
        }
    }
}
