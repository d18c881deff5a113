/*
 * Transaction editor built on EditActivity with its own layout and sticky Event type. A title
 * label stands in for the toolbar title, and a second menu toolbar carries the back arrow.
 * initToolbar finds both views, so it must run before setToolbarTitle or setDisplayBackItem, which
 * use them.
 */
package ru.dalretra.android.activities;

import android.graphics.Rect;
import android.support.v7.widget.Toolbar;
import android.view.TouchDelegate;
import android.view.View;

import ru.dalretra.android.R;
import ru.dalretra.android.widget.TextView;

public class EditTransactionActivity extends EditActivity {
    protected Toolbar mMenuToolbar;
    protected TextView mTitleLabel;

    /**
     * Возвращает поле заголовка
     * @return поле заголовка
     */
    public TextView getTitleLabel() {
        return mTitleLabel;
    }

    @Override
    protected Class<? extends EditActivity.Event> getEventClass() {
        return Event.class;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.edit_transaction_activity);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        mTitleLabel = (TextView) findViewById(R.id.title_label);
        // расширяем область нажатия заголовка на всю высоту родителя
        mTitleLabel.post(new Runnable() {
            @Override
            public void run() {
                View parent = (View) mTitleLabel.getParent();
                Rect delegateArea = new Rect();
                mTitleLabel.getHitRect(delegateArea);
                delegateArea.top = 0;
                delegateArea.bottom = parent.getHeight();
                parent.setTouchDelegate(new TouchDelegate(delegateArea, mTitleLabel));
            }
        });

        mMenuToolbar = (Toolbar) findViewById(R.id.menu_toolbar);
    }

    @Override
    public void setToolbarTitle(String title) {
        mTitleLabel.setText(title);
    }

    @Override
    public void setDisplayBackItem(boolean enabled) {
        // When enabled, the back arrow cancels through finishWithResult; when disabled, both icon
        // and listener are removed, as for a new transaction opened without an event.
        if (enabled) {
            mMenuToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            mMenuToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult(RESULT_CANCELED);
                }
            });
        } else {
            mMenuToolbar.setNavigationIcon(null);
            mMenuToolbar.setNavigationOnClickListener(null);
        }
    }

    /**
     * A separate class keeps transaction sticky events apart from those the base editor reads.
     */
    protected static class Event extends EditActivity.Event {

    }
}
