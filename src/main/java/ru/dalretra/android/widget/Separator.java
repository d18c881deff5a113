/*
 * A plain View that passes the width and height of any layout params it is given through
 * ZenUtils.adjustSize before the normal View handling stores them.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ru.dalretra.android.support.ZenUtils;

public class Separator extends View {
    public Separator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Separator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Separator(Context context) {
        super(context);
    }

    @Override
    public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
        // The caller's params object is changed in place, so the caller also sees the adjusted
        // sizes; null params throw here before super is reached.
        params.width = ZenUtils.adjustSize(params.width);
        params.height = ZenUtils.adjustSize(params.height);
        super.setLayoutParams(params);
    }
}
