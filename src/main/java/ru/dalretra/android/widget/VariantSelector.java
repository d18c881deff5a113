/*
 * Turns an EditText into a picker that cannot be typed in. A tap either runs the listener given to
 * setOnClickListener or asks the hosting ToolbarActivity to search with the set Searchable.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.dalretra.android.activities.ToolbarActivity;
import ru.dalretra.android.support.Searchable;

public class VariantSelector extends EditText {
    protected Searchable mSearchable;
    protected View.OnClickListener mChildOnClickListener;

    public VariantSelector(Context context) {
        super(context);
    }

    public VariantSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VariantSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Makes the field non-editable but clickable and focusable.
     */
    @Override
    protected void init(Context context, AttributeSet attributes, int defStyle) {
        super.init(context, attributes, defStyle);

        setKeyListener(null);
        setInputType(InputType.TYPE_NULL);
        setClickable(true);
        setLongClickable(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setShowClearButton(true);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener is not passed to super, so the view's own click handling never calls it;
        // only onTouchEvent does.
        mChildOnClickListener = l;
    }

    public void setSearchable(Searchable searchable) {
        this.mSearchable = searchable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasFocus() && event.getAction() == MotionEvent.ACTION_DOWN) requestFocus();
        // Nothing runs while the clear button is being pressed, for any action but ACTION_UP, or
        // outside a ToolbarActivity. The listener takes precedence over the search.
        if (clearButtonClicking ||
                event.getAction() != MotionEvent.ACTION_UP ||
                !(getContext() instanceof ToolbarActivity)) {
        } else if (mChildOnClickListener != null) {
            mChildOnClickListener.onClick(this);
        } else if (mSearchable != null) {
            ToolbarActivity host = (ToolbarActivity) getContext();
            host.onSearchRequested(mSearchable);
        }
        // Every event still reaches super, and returning true consumes all of them.
        super.onTouchEvent(event);
        return true;
    }
}
