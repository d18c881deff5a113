/*
 * A scale line along the bottom of the view, with a triangular pointer that rises to the top edge
 * at a horizontal position. onMeasure stores the content width and height that onDraw uses.
 * setXPosition turns a screen x coordinate into a local one and redraws. onDraw strokes the
 * outline in the border colour, then fills the pointer in the body colour using the same reusable
 * path.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;

/**
 * Класс, описывающий кастомную вью для отображения шкалы, на которой визуально размещен маркер пальцевого ввода
 */
public class HorizontalPointerView extends View {

    private static final int POINTER_BOARDER_COLOR_ID = R.color.separator_dark;
    private static final int POINTER_BODY_COLOR_ID = R.color.background;
    /**
     * Pointer base width and outline stroke, converted once when the class loads through
     * ZenUtils.applyDimension.
     */
    private static final float POINTER_WIDTH = ZenUtils.applyDimension(16.0f);
    private static final float POINTER_BOARDER_WIDTH = ZenUtils.applyDimension(1.0f);

    /**
     * Pointer centre in view-local pixels; 100 until setXPosition is called.
     */
    private float mXPosition = 100.0f;
    private final Paint mPaint = new Paint();
    private Path mBoarderPath = new Path();
    private int mHeight;
    private int mWidth;

    public HorizontalPointerView(Context context) {
        super(context);
    }

    public HorizontalPointerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalPointerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Padding is subtracted so mWidth and mHeight describe the content area that onDraw uses.
        widthSize -= getPaddingRight() + getPaddingLeft();
        heightSize = MeasureSpec.getSize(heightMeasureSpec);
        heightSize -= getPaddingTop() + getPaddingBottom();

        mWidth = widthSize;

        // An exact height is used as given; otherwise the height is 70% of the content width,
        // truncated, so 200 px wide gives 140 px.
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else {
            mHeight = (int) (widthSize * 0.7);
        }
        setMeasuredDimension(getPaddingLeft() + widthSize + getPaddingRight(),
                getPaddingTop() + mHeight + getPaddingBottom());
    }

    /**
     * Переопределенный метод для отрисовки кастомной разметки
     * @param canvas - канва, на которой отрисовывается представление
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float pointerLeftX = mXPosition - POINTER_WIDTH / 2;
        float pointerRightX = mXPosition + POINTER_WIDTH / 2;

        mPaint.setColor(ZenUtils.getColor(POINTER_BOARDER_COLOR_ID));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(POINTER_BOARDER_WIDTH);

        // Outline: a line along the bottom edge, broken by a triangle whose apex touches the top
        // at mXPosition; close() joins the right end back to the start along the bottom.
        mBoarderPath.reset();
        mBoarderPath.moveTo(0, mHeight);
        mBoarderPath.lineTo(pointerLeftX, mHeight);
        mBoarderPath.lineTo(pointerLeftX + POINTER_WIDTH / 2, 0);
        mBoarderPath.lineTo(pointerRightX, mHeight);
        mBoarderPath.lineTo(mWidth, mHeight);
        mBoarderPath.close();

        canvas.drawPath(mBoarderPath, mPaint);

        mPaint.setColor(ZenUtils.getColor(POINTER_BODY_COLOR_ID));
        mPaint.setStyle(Paint.Style.FILL);

        // The pointer triangle is added to the same path without a reset, and the path is then
        // filled with the body colour.
        mBoarderPath.moveTo(pointerLeftX, mHeight);
        mBoarderPath.lineTo(pointerLeftX + POINTER_WIDTH / 2, 0);
        mBoarderPath.lineTo(pointerRightX, mHeight);
        mBoarderPath.lineTo(pointerLeftX, mHeight);
        mBoarderPath.close();

        canvas.drawPath(mBoarderPath, mPaint);
    }

    /**
     * Метод установки позиции маркера пальцевого ввода относительно начала координат
     * @param xPosition - позиция маркера
     */
    public void setXPosition(float xPosition) {
        // Screen coordinates become local by subtracting the view's left edge on screen; for
        // example, a touch at 300 on a view starting at 40 gives 260.
        int[] location = new int[2];
        getLocationOnScreen(location);
        mXPosition = xPosition - location[0];

        // A fresh path is created before the redraw, which resets it again anyway.
        mBoarderPath = new Path();
        invalidate();
    }
}
