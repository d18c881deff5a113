/*
 * RelativeLayout that treats a drop in the height offered by its parent as the soft keyboard
 * opening and a rise as it closing, and tells registered listeners. The check runs in onMeasure,
 * comparing the current height with the proposed one before the normal measure.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class KeyboardDetectorRelativeLayout extends RelativeLayout {

    private ArrayList<KeyboardStateChangedListener> mKeyboardListeners = new ArrayList<>();

    public KeyboardDetectorRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Listeners are notified in the order they were added; one added twice is notified twice.
     */
    public void addKeyboardStateChangedListener(@NonNull KeyboardStateChangedListener l) {
        mKeyboardListeners.add(l);
    }

    public void removeKeyboardStateChangedListener(@NonNull KeyboardStateChangedListener l) {
        mKeyboardListeners.remove(l);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();
        // Example: a current height of 1000 with a proposed height of 600 reports a keyboard 400
        // tall, and equal heights notify no one. Before the first layout getHeight is 0, so only
        // the hidden callback can fire then.
        if (actualHeight > proposedheight) {
            for (KeyboardStateChangedListener l : mKeyboardListeners) {
                l.onKeyboardShown(actualHeight - proposedheight);
            }
        } else if (actualHeight < proposedheight) {
            for (KeyboardStateChangedListener l : mKeyboardListeners) {
                l.onKeyboardHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface KeyboardStateChangedListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden();
    }

}
