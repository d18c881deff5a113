package ru.dalretra.android.support;

import android.text.Editable;
import android.text.TextWatcher;

import ru.dalretra.android.widget.EditText;

/**
 * Watches one sum field of a transfer and copies its text into the other one. With the same
 * currency on both sides the two sums always mirror each other. With different currencies only
 * the primary copier fills the other field, and only while that field is empty or still holds
 * what this copier put there, so a sum the user typed is never overwritten.
 */
public class SumCopier implements TextWatcher {
    private final EditText mTarget;
    private final boolean mPrimary;
    private boolean mInstrumentIdentity;
    private String mCopiedText;

    public SumCopier(EditText target, boolean primary, boolean instrumentIdentity) {
        mTarget = target;
        mPrimary = primary;
        mInstrumentIdentity = instrumentIdentity;
    }

    public void setInstrumentIdentity(boolean instrumentIdentity) {
        mInstrumentIdentity = instrumentIdentity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String targetText = mTarget.getText().toString();
        // Equal texts end the round trip between the two copiers.
        if (text.equals(targetText))
            return;
        if (mInstrumentIdentity || mPrimary && (targetText.length() == 0 || targetText.equals(mCopiedText))) {
            mCopiedText = text;
            mTarget.setText(text);
        }
    }
}
