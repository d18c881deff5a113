/*
 * Draws one or two amounts on a white background, each with a smaller gray caption beneath it, and
 * shrinks the amount text until it fits the space it is given. onMeasure searches for a text size,
 * stores it in mTextSize and clears mShouldMeasure. invalidate calls clearCache and sets
 * mShouldMeasure, so the next onDraw remeasures within the current size, repaints and calls
 * createCache. When both texts are non-empty the view is split into two equal halves; when only
 * one is, it is drawn at the left; when neither is, nothing is painted.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;

public class IncomeOutcomeControl extends CachedView {

    /**
     * Offsets used directly as canvas coordinates: top and bottom pad the text block, horizontal
     * indents each column, and inner separates the amount from its caption.
     */
    private static final int TOP_MARGIN = ZenUtils.applyDimension(14);
    private static final int BOTTOM_MARGIN = ZenUtils.applyDimension(17);
    private static final int HORIZONTAL_MARGIN = ZenUtils.applyDimension(16);
    private static final int INNER_MARGIN = ZenUtils.applyDimension(5);

    private static final int BACKGROUND_COLOR = ZenUtils.getColor(R.color.white);
    private static final int TEXT_COLOR = ZenUtils.getColor(R.color.black);
    private static final int TITLE_COLOR = ZenUtils.getColor(R.color.gray);

    private static final int TITLE_SIZE = ZenUtils.applyDimension(12);
    /**
     * Bounds of the size search in onMeasure, which starts at MAX_TEXT_SIZE and steps down by one
     * unit, stopping at MIN_TEXT_SIZE.
     */
    private static final int MAX_TEXT_SIZE = ZenUtils.applyDimension(27);
    private static final int MIN_TEXT_SIZE = ZenUtils.applyDimension(14);

    private Paint mPaint;
    private Rect mRect;
    /**
     * Size chosen by the last measure, used both as the amount's font size and as its baseline
     * offset below TOP_MARGIN.
     */
    private int mTextSize;
    /**
     * Set by invalidate so that onDraw reruns the size search before painting.
     */
    private boolean mShouldMeasure;

    /**
     * Set by callers; an empty text hides its column. Both texts must be non-null, since their
     * lengths are read directly, and after changing them invalidate makes the next draw redo the
     * size search.
     */
    public String firstTitle = ZenUtils.getString(R.string.outcome);
    public String firstText = "";
    public String secondTitle = ZenUtils.getString(R.string.income);
    public String secondText = "";

    public IncomeOutcomeControl(Context context) {
        super(context);
    }

    public IncomeOutcomeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncomeOutcomeControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);
        mRect = new Rect();
        // A single Paint and Rect are shared by onMeasure and onDraw, which change the paint's
        // size and color on each use.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setSubpixelText(true);
        mPaint.setStrokeWidth(ZenUtils.adjustSize(ZenUtils.applyDimension(1)));
        mPaint.setTextAlign(Paint.Align.LEFT);
        // isInEditMode is true in the layout editor preview, so the asset typeface is not loaded
        // there and the default one is used.
        if (!isInEditMode()) {
            mPaint.setTypeface(ZenUtils.getAssetTypeface("roboto_regular"));
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        clearCache();
        mShouldMeasure = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // Shrink the text until it fits the available space or reaches the minimum size
        float textSize = MAX_TEXT_SIZE;
        float elementSize;
        int textsCount = getTextCount();
        // Each pass measures the widest non-empty text plus both horizontal margins and multiplies
        // it by the text count, because every text gets an equal share of the width. Example: with
        // two texts, a widest text of 100 and HORIZONTAL_MARGIN of 16, the result is 2 * 132 =
        // 264; under a width of 240 the size drops by one and the pass repeats.
        do {
            mPaint.setTextSize(textSize);
            elementSize = 0;
            if (firstText.length() > 0) {
                mPaint.getTextBounds(firstText, 0, firstText.length(), mRect);
                elementSize = Math.max(elementSize, mRect.width() + HORIZONTAL_MARGIN * 2);
            }
            if (secondText.length() > 0) {
                mPaint.getTextBounds(secondText, 0, secondText.length(), mRect);
                elementSize = Math.max(elementSize, mRect.width() + HORIZONTAL_MARGIN * 2);
            }
            elementSize *= textsCount;
            // Shrinking goes on while the texts overflow a constrained width, or while the size
            // exceeds the height left after the margins and the caption line. It stops at
            // MIN_TEXT_SIZE even if the texts still overflow.
            if (textSize > MIN_TEXT_SIZE &&
                ((elementSize > width && widthMode != View.MeasureSpec.UNSPECIFIED) ||
                    (textSize > height - INNER_MARGIN - TOP_MARGIN - BOTTOM_MARGIN - TITLE_SIZE && heightMode != View.MeasureSpec.UNSPECIFIED)))
                textSize--;
            else
                break;
        } while (true);
        mTextSize = (int)textSize;

        float textHeight;
        // Desired height is the text size plus caption, gap and both margins. It is used as is
        // under UNSPECIFIED and capped by the given height under AT_MOST. With no texts
        // elementSize is 0, so an UNSPECIFIED width measures as 0.
        textHeight = (float)Math.ceil(textSize) + INNER_MARGIN + TITLE_SIZE + TOP_MARGIN + BOTTOM_MARGIN;
        elementSize = (float)Math.ceil(elementSize);
        if (widthMode == View.MeasureSpec.UNSPECIFIED)
            width = (int)elementSize;
        if (heightMode == View.MeasureSpec.UNSPECIFIED)
            height = (int)textHeight;
        else if (heightMode == View.MeasureSpec.AT_MOST)
            height = Math.min(height, (int)textHeight);
        setMeasuredDimension(width, height);
        // Cleared so that onDraw does not measure again until the next invalidate.
        mShouldMeasure = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Painting happens only when drawCache returns false.
        if (!drawCache(canvas)) {
            int width = getWidth();
            int textsCount = getTextCount();
            // With no texts even the background is skipped, and no cache is created.
            if (textsCount == 0)
                return;
            // EXACTLY specs built from the current measured size rerun the text size search
            // without changing the view's dimensions.
            if (mShouldMeasure)
                measure(
                    View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), View.MeasureSpec.EXACTLY)
                );
            mPaint.setColor(BACKGROUND_COLOR);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
            // Each column starts HORIZONTAL_MARGIN from the left edge of its half. The amount's
            // baseline is TOP_MARGIN + mTextSize, and the caption's baseline is INNER_MARGIN +
            // TITLE_SIZE lower.
            if (textsCount == 2) {
                mPaint.setTextSize(mTextSize);
                mPaint.setColor(TEXT_COLOR);
                canvas.drawText(firstText, HORIZONTAL_MARGIN, TOP_MARGIN + mTextSize, mPaint);
                canvas.drawText(secondText, width / 2 + HORIZONTAL_MARGIN, TOP_MARGIN + mTextSize, mPaint);
                mPaint.setTextSize(TITLE_SIZE);
                mPaint.setColor(TITLE_COLOR);
                canvas.drawText(firstTitle, HORIZONTAL_MARGIN, TOP_MARGIN + mTextSize + INNER_MARGIN + TITLE_SIZE, mPaint);
                canvas.drawText(secondTitle, width / 2 + HORIZONTAL_MARGIN, TOP_MARGIN + mTextSize + INNER_MARGIN + TITLE_SIZE, mPaint);
            } else {
                // Uses whichever text is non-empty, with its own caption, in the left position.
                String singleString = firstText.length() > 0 ? firstText : secondText;
                String title = firstText.length() > 0 ? firstTitle : secondTitle;
                mPaint.setTextSize(mTextSize);
                mPaint.setColor(TEXT_COLOR);
                canvas.drawText(singleString, HORIZONTAL_MARGIN, TOP_MARGIN + mTextSize, mPaint);
                mPaint.setTextSize(TITLE_SIZE);
                mPaint.setColor(TITLE_COLOR);
                canvas.drawText(title, HORIZONTAL_MARGIN, TOP_MARGIN + mTextSize + INNER_MARGIN + TITLE_SIZE, mPaint);
            }
            createCache();
        }
    }

    /**
     * Returns 0, 1 or 2, which selects the layout used in onDraw and the width multiplier used in
     * onMeasure.
     */
    private int getTextCount() {
        int textsCount = 0;
        if (firstText.length() > 0)
            textsCount++;
        if (secondText.length() > 0)
            textsCount++;
        return textsCount;
    }
}
