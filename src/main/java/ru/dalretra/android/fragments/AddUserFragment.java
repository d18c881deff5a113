/*
 * Popup form that registers a child user from a login, a password and a repeated password. A focus
 * listener remembers the input that gained focus and copies an input's text into the matching
 * field when it loses focus. validate copies the still-focused input too, then checks the fields
 * in order. register shows a spinner, calls DalreTraAPI.registerChild on the io scheduler and
 * handles the result on the main thread. On success it passes the result to the optional callback
 * and closes; on error it restores the done button and shows an alert.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pnikosis.materialishprogress.ProgressWheel;

import ru.dalretra.android.R;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.EditText;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AddUserFragment extends PopupFragment {

    private ProgressWheel mSpinner;
    private View mDoneButton;
    /**
     * Optional. On success it receives only the first result object.
     */
    private Callback mCallback;
    /**
     * Never cleared when focus leaves, so validate can reread the input the user typed into last
     * without blurring it.
     */
    private EditText mFocusedInput;
    /**
     * Written only by fillFromInput, so these hold each input's text as of its last blur or the
     * last validate.
     */
    private String mLogin, mPassword, mPasswordRetry;

    public void setOnUserRegisteredCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public String getScreenName() {
        return "Добавление пользователя";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final PopupViewGroup viewGroup = (PopupViewGroup) super.onCreateView(inflater,
                container, savedInstanceState);
        View headerView = inflater.inflate(R.layout.add_user_list_header, viewGroup, false);

        View closeButton = headerView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(1);
            }
        });

        final View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The cast holds because the listener is attached only to the three inputs below.
                EditText view = (EditText) v;
                if (hasFocus) {
                    mFocusedInput = view;
                } else {
                    fillFromInput(view);
                }
            }
        };

        View contentView = inflater.inflate(R.layout.add_user_fragment, viewGroup, false);
        contentView.findViewById(R.id.login_input).setOnFocusChangeListener(listener);
        contentView.findViewById(R.id.password_input).setOnFocusChangeListener(listener);
        contentView.findViewById(R.id.password_retry_input).setOnFocusChangeListener(listener);

        viewGroup.contentView = contentView;
        viewGroup.headerView = headerView;
        viewGroup.addView(headerView);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the content is full width and as tall as it
        // needs.
        viewGroup.addView(contentView, new ViewGroup.LayoutParams(-1, -2));

        mSpinner = (ProgressWheel) headerView.findViewById(R.id.spinner);
        mDoneButton = headerView.findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });

        return viewGroup;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are dropped here, while the request may still be running. That is why onError
        // checks both for null before touching them.
        mDoneButton.setOnClickListener(null);
        mDoneButton = null;
        mSpinner = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        ZenUtils.hideSoftKeyboard(getView());
    }

    /**
     * Null is ignored because validate may pass a never-focused mFocusedInput. Any id other than
     * login or password is taken as the repeat. Only the login is trimmed, and the trimmed text is
     * written back into the field.
     */
    private void fillFromInput(EditText view) {
        if (view != null) {
            int id = view.getId();
            String text = view.getText() == null ? null : view.getText().toString();

            if (id == R.id.login_input) {
                if (text != null) {
                    text = text.trim();
                    view.setText(text);
                }
                mLogin = text;
            } else if (id == R.id.password_input) {
                mPassword = text;
            } else {
                mPasswordRetry = text;
            }
        }
    }

    private String validate() {
        fillFromInput(mFocusedInput);

        String message = null;
        // The first failing check wins and null means valid. For example, login "a" with password
        // "12345" gives the password message. Passwords "123456" and "123457" give the not-equal
        // message.
        if (mLogin == null || mLogin.length() == 0) {
            message = getLastActivity().getResources().getString(R.string.addUser_enterLogin);
        } else if (mPassword == null || mPassword.length() < 6) {
            message = getLastActivity().getResources().getString(R.string.addUser_enterPassword);
        } else if (mPasswordRetry == null || !mPasswordRetry.equals(mPassword)) {
            message = getLastActivity().getResources().getString(R.string.addUser_notEqualPasswords);
        }

        return message;
    }

    private void handleError(String message) {
        ZenUtils.alert(null, message);
    }

    private void register() {
        String message = validate();
        if (message == null) {
            // Stopping before spin restarts the wheel even if it was left spinning.
            mSpinner.stopSpinning();
            mSpinner.spin();

            mSpinner.setVisibility(View.VISIBLE);
            mDoneButton.setVisibility(View.INVISIBLE);
            // The button is hidden and disabled so another tap cannot start a second request while
            // this one runs.
            mDoneButton.setEnabled(false);

            DalreTraAPI.registerChild(mLogin, mPassword, null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Callback() {
                @Override
                public void onCompleted(Object... objects) {
                    if (mCallback != null) {
                        // Assumes registerChild delivers at least one object on completion.
                        mCallback.onCompleted(objects[0]);
                    }
                    hide(1);
                }

                @Override
                public void onError(Throwable e) {
                    // The cause is unwrapped first. An AuthorizationException means the login is
                    // taken; every other error shows the generic server message.
                    Throwable throwable = ZenUtils.getCause(e);

                    if (mSpinner != null && mDoneButton != null) {
                        mSpinner.stopSpinning();
                        mSpinner.setVisibility(View.GONE);
                        mDoneButton.setVisibility(View.VISIBLE);
                        mDoneButton.setEnabled(true);
                    }

                    if (throwable instanceof DalreTraAPI.AuthorizationException) {
                        handleError(getLastActivity().getResources().getString(R.string.addUser_userExists));
                    } else {
                        handleError(getLastActivity().getResources().getString(R.string.addUser_serverError));
                    }
                }
            });
        } else {
            handleError(message);
        }
    }
}
