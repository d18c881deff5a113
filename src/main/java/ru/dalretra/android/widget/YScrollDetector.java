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

    private float		sumX		= 0;
    private float		sumY		= 0;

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
    public boolean onDown(MotionEvent e)
    {
        sumX = 0;
        sumY = 0;
        totalX = 0;
        totalY = 0;
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // The totals accumulate over the calls of one gesture and are reset in onDown. The sums
        // keep the fractional part; the int totals hold their whole-pixel values.
        sumX += distanceX;
        sumY += distanceY;
        totalX = (int) sumX;
        totalY = (int) sumY;

        // With the default of 1.2, a total X of 10 needs a total Y above 12.
        boolean vertical = (Math.abs(sumY) - Math.abs(sumX) * stickness) > 0;

        return vertical;
    }
}
