/*
 * Base holder for a popup whose view contains a ListView. The popup object itself is attached with
 * link and driven only by reflection, calling its public no-argument show and dismiss methods by
 * name.
 */
package ru.dalretra.android.holders;

import android.widget.ListView;

import java.lang.reflect.Method;

import ru.dalretra.android.R;

public abstract class PopupViewHolder extends ViewHolder {

    public ListView listView;
    protected Object mPopup;
    protected OnDismissListener mOnDismissListener;

    public static interface OnDismissListener {
        void onDismiss(PopupViewHolder adapter);
    }

    public void link(Object popup) {
        mPopup = popup;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.mOnDismissListener = listener;
    }

    /**
     * Any failure, including a popup never passed to link, is swallowed, so show and dismiss then
     * silently do nothing.
     */
    public void show() {
        try {
            Method m = mPopup.getClass().getMethod("show");
            m.invoke(mPopup);
        } catch (Exception e) {
            // do nothing
        }
    }

    public void dismiss() {
        try {
            Method m = mPopup.getClass().getMethod("dismiss");
            m.invoke(mPopup);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.popup;
    }

    @Override
    protected void fillFields() {
        this.listView = (ListView) this.view.findViewById(R.id.list_view);
    }
}
