package ru.dalretra.android.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Определяет, стоит ли обрабатывать на вертикальный скрол или нет.
 */
public class YScrollDetector extends GestureDetector.SimpleOnGestureListener
{
    protected double	stickness	= 1.2;

    protected int		totalX		= 0;
    protected int		totalY		= 0;

    public YScrollDetector()
    {
        super();
    }

    public YScrollDetector(double stickness)
    {
        super();
        this.stickness = stickness;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // The totals accumulate over every call and are never reset here. Compound assignment to
        // int drops the fractional part each time.
        totalX += distanceX;
        totalY += distanceY;

        // With the default of 1.2, a total X of 10 needs a total Y above 12.
        boolean vertical = (Math.abs(totalY) - Math.abs(totalX) * stickness) > 0;

        return vertical;
    }
}
