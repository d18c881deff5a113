/*
 * View that, after the normal layout, stretches itself to its parent's measured width or height
 * along any axis whose layout params say MATCH_PARENT, when the bounds it was given came out
 * smaller.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MatchParentView extends View {

    public MatchParentView(Context context) {
        super(context);
    }

    public MatchParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatchParentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ViewGroup parent = getParent() instanceof ViewGroup ? (ViewGroup) getParent() : null;
        if (parent != null) {
            // Example: the parent is measured 480 wide and the bounds are 20 to 300; since 280 <
            // 480, the view is laid out again at 0 to 480.
            int l = left, t = top, r = right, b = bottom;
            if (getLayoutParams().width == LinearLayout.LayoutParams.MATCH_PARENT) {
                int parentWidth = parent.getMeasuredWidth();
                if (r - l < parentWidth) {
                    l = 0;
                    r = parentWidth;
                }
            }
            if (getLayoutParams().height == LinearLayout.LayoutParams.MATCH_PARENT) {
                int parentHeight = parent.getMeasuredHeight();
                if (b - t < parentHeight) {
                    t = 0;
                    b = parentHeight;
                }
            }
            // Calling layout runs onLayout again, but the size then matches the parent, so no
            // further layout is triggered.
            if (l != left || t != top || r != right || b != bottom) {
                layout(l, t, r, b);
            }
        }
    }
}
