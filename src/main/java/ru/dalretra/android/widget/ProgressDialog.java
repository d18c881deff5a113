package ru.dalretra.android.widget;

import android.content.Context;

/**
 * The app's progress dialog: an indeterminate wait that a touch outside does not close.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCanceledOnTouchOutside(false);
    }
}
