// Replacement for com.rengwuxian.materialedittext.MaterialEditText: the app's widgets extend a form
// of it that no served version (2.0.3, 2.1.3, 2.1.4) exposes (protected init/initExtraPadding,
// clearButtonClicking, extraPaddingRight, getPrimaryColor, getBaseColor). It draws an underline in
// the primary colour when focused and in the base colour otherwise, an optional floating label
// (the hint, shown above the text once there is text) and an optional clear button.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import ru.dalretra.android.R;

public class MaterialEditText extends AppCompatEditText {
    private static final int FLOATING_LABEL_NONE = 0;
    private static final int FLOATING_LABEL_HIGHLIGHT = 2;

    // Set from the press on the clear button until the gesture ends, so subclasses can tell such a
    // touch from a tap on the field.
    protected boolean clearButtonClicking;
    protected int extraPaddingRight;

    private int mExtraPaddingTop;
    private int mExtraPaddingBottom;
    private int mInnerPaddingLeft;
    private int mInnerPaddingTop;
    private int mInnerPaddingRight;
    private int mInnerPaddingBottom;
    private boolean mPaddingsReady;

    private int mBaseColor;
    private int mPrimaryColor;
    private int mUnderlineColor;
    private boolean mHideUnderline;
    private int mFloatingLabel;
    private int mFloatingLabelTextColor;
    private boolean mShowClearButton;
    private boolean mClearButtonTouched;

    private float mFloatingLabelTextSize;
    private int mFloatingLabelSpacing;
    private int mUnderlineSpacing;
    private int mIconSize;
    private Paint mPaint;
    private Paint mLabelPaint;

    public MaterialEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFloatingLabelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mFloatingLabelSpacing = dp(4);
        mUnderlineSpacing = dp(4);
        mIconSize = dp(24);
        mLabelPaint.setTextSize(mFloatingLabelTextSize);

        // The primary colour defaults to the theme's colorPrimary, the base colour to the text colour.
        int primaryColor = getCurrentTextColor();
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            primaryColor = value.data;

        // Only these few met_ attributes are read; others the library offers, such as helper text,
        // error colour, character counts and side icons, are ignored here.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MaterialEditText, 0, 0);
        try {
            mBaseColor = ta.getColor(R.styleable.MaterialEditText_met_baseColor, getCurrentTextColor());
            mPrimaryColor = ta.getColor(R.styleable.MaterialEditText_met_primaryColor, primaryColor);
            mUnderlineColor = ta.getColor(R.styleable.MaterialEditText_met_underlineColor, -1);
            mHideUnderline = ta.getBoolean(R.styleable.MaterialEditText_met_hideUnderline, false);
            mFloatingLabel = ta.getInt(R.styleable.MaterialEditText_met_floatingLabel, FLOATING_LABEL_NONE);
            mFloatingLabelTextColor = ta.getColor(R.styleable.MaterialEditText_met_floatingLabelTextColor, -1);
            mShowClearButton = ta.getBoolean(R.styleable.MaterialEditText_met_clearButton, false);
        } finally {
            ta.recycle();
        }

        mInnerPaddingLeft = getPaddingLeft();
        mInnerPaddingTop = getPaddingTop();
        mInnerPaddingRight = getPaddingRight();
        mInnerPaddingBottom = getPaddingBottom();
        mPaddingsReady = true;
        initPadding();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // Room around the text for the floating label (top), the underline (bottom) and the clear
    // button (right). Subclasses may enlarge extraPaddingRight after calling super.
    protected void initExtraPadding() {
        mExtraPaddingTop = mFloatingLabel != FLOATING_LABEL_NONE ? (int) mFloatingLabelTextSize + mFloatingLabelSpacing : 0;
        mExtraPaddingBottom = mHideUnderline ? 0 : 2 * mUnderlineSpacing;
        extraPaddingRight = mShowClearButton ? mIconSize : 0;
    }

    private void initPadding() {
        initExtraPadding();
        super.setPadding(mInnerPaddingLeft, mInnerPaddingTop + mExtraPaddingTop,
                mInnerPaddingRight + extraPaddingRight, mInnerPaddingBottom + mExtraPaddingBottom);
    }

    // The given padding is the inner one; the extra padding is added on top of it.
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (!mPaddingsReady) {
            super.setPadding(left, top, right, bottom);
            return;
        }
        mInnerPaddingLeft = left;
        mInnerPaddingTop = top;
        mInnerPaddingRight = right;
        mInnerPaddingBottom = bottom;
        initPadding();
    }

    public int getInnerPaddingRight() {
        return mInnerPaddingRight;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public int getBaseColor() {
        return mBaseColor;
    }

    // -1 when no underline colour is set; the base colour is used then.
    public int getUnderlineColor() {
        return mUnderlineColor;
    }

    public void setFloatingLabel(int mode) {
        mFloatingLabel = mode;
        initPadding();
        invalidate();
    }

    public void setFloatingLabelTextColor(int color) {
        mFloatingLabelTextColor = color;
        invalidate();
    }

    public void setShowClearButton(boolean show) {
        mShowClearButton = show;
        initPadding();
        invalidate();
    }

    private boolean isClearButtonShown() {
        return mShowClearButton && hasFocus() && isEnabled() && !TextUtils.isEmpty(getText());
    }

    private boolean insideClearButton(MotionEvent event) {
        float right = getWidth() - mInnerPaddingRight;
        return event.getX() >= right - mIconSize && event.getX() <= right
                && event.getY() >= getPaddingTop() - mIconSize / 2f && event.getY() <= getHeight() - getPaddingBottom() + mIconSize / 2f;
    }

    private int fade(int color, int alpha) {
        return (alpha << 24) | (color & 0xffffff);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isClearButtonShown() || mClearButtonTouched) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (insideClearButton(event)) {
                        mClearButtonTouched = true;
                        clearButtonClicking = true;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mClearButtonTouched)
                        return true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mClearButtonTouched) {
                        if (insideClearButton(event))
                            setText(null);
                        mClearButtonTouched = false;
                        clearButtonClicking = false;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mClearButtonTouched = false;
                    clearButtonClicking = false;
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getScrollX() + mInnerPaddingLeft;
        int right = getScrollX() + getWidth() - mInnerPaddingRight;
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();

        if (!mHideUnderline) {
            int lineY = bottom + mUnderlineSpacing;
            if (hasFocus() && isEnabled()) {
                mPaint.setColor(mPrimaryColor);
                canvas.drawRect(left, lineY, right, lineY + dp(2), mPaint);
            } else {
                mPaint.setColor(mUnderlineColor != -1 ? mUnderlineColor : fade(mBaseColor, 0x1e));
                canvas.drawRect(left, lineY, right, lineY + dp(1), mPaint);
            }
        }

        CharSequence label = getHint();
        // The label appears at once as soon as there is text, while the library fades and slides
        // it in with an animation.
        if (mFloatingLabel != FLOATING_LABEL_NONE && !TextUtils.isEmpty(label) && !TextUtils.isEmpty(getText())) {
            int color;
            if (mFloatingLabel == FLOATING_LABEL_HIGHLIGHT && hasFocus())
                color = mPrimaryColor;
            else
                color = mFloatingLabelTextColor != -1 ? mFloatingLabelTextColor : fade(mBaseColor, 0x44);
            mLabelPaint.setColor(color);
            float baseline = getScrollY() + mInnerPaddingTop - mLabelPaint.getFontMetrics().ascent;
            CharSequence text = TextUtils.ellipsize(label, new android.text.TextPaint(mLabelPaint), right - left, TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), left, baseline, mLabelPaint);
        }

        // The clear button here is a cross drawn with two lines in a faded base colour, not the
        // library's icon drawable.
        if (isClearButtonShown()) {
            // A cross centred in a square at the right end of the text area.
            float size = mIconSize / 4f;
            float centerX = right - mIconSize / 2f;
            float centerY = (top + bottom) / 2f;
            mPaint.setColor(fade(mBaseColor, 0x8a));
            mPaint.setStrokeWidth(dp(2));
            canvas.drawLine(centerX - size, centerY - size, centerX + size, centerY + size, mPaint);
            canvas.drawLine(centerX - size, centerY + size, centerX + size, centerY - size, mPaint);
        }
    }
}
