/*
 * ListView that lets go of drags that are not clearly vertical, so that another view can take
 * them. It also records for isTouched whether a finger is on it, and it drops an
 * IllegalStateException thrown during layout.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class YListView extends ListView
{
    protected float mTouchX = 0;
    protected float mTouchY = 0;
    protected boolean mTouched = false;

    public YListView(Context context)
    {
        super(context);
    }

    public YListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public YListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public boolean isTouched()
    {
        return mTouched;
    }

    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The offsets are measured from the last ACTION_DOWN point, which is stored below; on
        // ACTION_DOWN itself they are not used.
        float dx = ev.getX() - mTouchX;
        float dy = ev.getY() - mTouchY;

        boolean result = super.onInterceptTouchEvent(ev);
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mTouchX = ev.getX();
                mTouchY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move counts as vertical only if |dy| exceeds 1.2 × |dx|: dx 10 with dy 13
                // passes, but dy 11 does not. The AND can only cancel the list's own interception,
                // never force it.
                boolean vertical = (Math.abs(dy) - Math.abs(dx) * 1.2) > 0;
                result &= vertical;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
	public boolean onTouchEvent(MotionEvent ev)
    {
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Set on down and move, and cleared on up or cancel.
				mTouched = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTouched = false;
				break;
		}
		return super.onTouchEvent(ev);
	}
	
	@Override
	protected void layoutChildren() {
		try
	    {
		    super.layoutChildren();
	    }
	    catch (IllegalStateException e)
	    {
	    }
	}
}
