/*
 * Edits the sync id string of one SyncIdHolder row in an AlertDialog whose layout is a single text
 * field. link(SyncIdHolder) must set the row before link(Object) runs, and link(Object) needs
 * mInput already set once super.link returns. Saving non-blank text writes it into the row and
 * makes the row visible. Saving blank text removes the row from its parent, and for an existing
 * value a Delete button removes it as well. show colors the buttons once the dialog is on screen.
 */
package ru.dalretra.android.holders.popup;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import ru.dalretra.android.R;
import ru.dalretra.android.holders.PopupViewHolder;
import ru.dalretra.android.holders.list.SyncIdHolder;
import ru.dalretra.android.widget.EditText;

public class SyncidEditor extends PopupViewHolder {

    protected EditText mInput;
    protected SyncIdHolder mItem;

    public void link(SyncIdHolder item) {
        mItem = item;
    }

    public SyncIdHolder getValue() {
        return mItem;
    }

    @Override
    public void link(Object popup) {
        super.link(popup);
        final AlertDialog alertDialog = (AlertDialog) popup;

        // An existing value is prefilled and offered a Delete button, while a row with no value
        // only gets the "new" title.
        if (mItem != null && mItem.object != null) {
            mInput.setText(mItem.object);
            alertDialog.setTitle(R.string.syncId_edit);
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, alertDialog.getContext().getString(R.string.delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ViewGroup p = (ViewGroup) mItem.getView().getParent();
                    p.removeView(mItem.getView());
                }
            });
        } else {
            alertDialog.setTitle(R.string.syncid_new);
        }

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, alertDialog.getContext().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The blank check uses trimmed text, but the untrimmed text is stored, so "  ab "
                // passes the check and is kept with its spaces.
                String value = mInput.getText().toString().trim();
                if (value.length() > 0) {
                    mItem.setObject(String.valueOf(mInput.getText()));
                    mItem.getView().setVisibility(View.VISIBLE);
                } else {
                    // Saving blank text removes the row's view from its parent layout, the same as
                    // Delete.
                    ViewGroup p = (ViewGroup) mItem.getView().getParent();
                    p.removeView(mItem.getView());
                }
            }
        });
    }

    @Override
    public void show() {
        // AlertDialog.getButton returns the buttons only after the dialog is shown, so the
        // coloring must follow super.show().
        super.show();

        final AlertDialog alertDialog = (AlertDialog) mPopup;
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(alertDialog.getContext().getResources().getColor(R.color.black));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(alertDialog.getContext().getResources().getColor(R.color.red));
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_input;
    }

    @Override
    protected void fillFields() {
        // The inflated layout is the EditText itself, so the root view is cast directly.
        mInput = (EditText) view;
    }
}
