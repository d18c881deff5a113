/*
 * An ImageView that keeps its own tint list and tint mode and applies them as a colour filter on
 * every API level. init reads both from layout attributes if neither is set yet, the setters store
 * new values, and drawableStateChanged reapplies them. Each path ends in updateTintColor, which
 * picks the colour for the current drawable state.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import ru.dalretra.android.R;

@SuppressWarnings("unused")
public class ImageView extends android.widget.ImageView {
    /**
     * Own copies of the tint and mode, used instead of the platform tint properties; the
     * overridden getters return these.
     */
    private ColorStateList mTint;
    private PorterDuff.Mode mTintMode;

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The one-argument constructor does not call init, so such an instance starts with no tint
        // from attributes.
        init(context, attrs, 0);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageView, defStyle, 0);
        // Attributes are read only while neither the tint nor the mode has been set.
        if (mTint == null && mTintMode == null) {
            final int tintMode = typedArray.getInt(1, -1);
            // Attribute values 3, 5, 9, 14, 15 and 16 select the modes listed; any other value,
            // including a missing one, falls back to SRC_IN.
            switch (tintMode) {
                case 3:
                    mTintMode = PorterDuff.Mode.SRC_OVER;
                    break;
                case 5:
                    mTintMode = PorterDuff.Mode.SRC_IN;
                    break;
                case 9:
                    mTintMode = PorterDuff.Mode.SRC_ATOP;
                    break;
                case 14:
                    mTintMode = PorterDuff.Mode.MULTIPLY;
                    break;
                case 15:
                    mTintMode = PorterDuff.Mode.SCREEN;
                    break;
                case 16:
                    // Before API 11 this case falls through to the default and uses SRC_IN.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mTintMode = PorterDuff.Mode.ADD;
                        break;
                    }
                default:
                    mTintMode = PorterDuff.Mode.SRC_IN;
            }

            mTint = typedArray.getColorStateList(0);
        }

        typedArray.recycle();
        updateTintColor();
    }

    /**
     * Установка цвета
     *
     * @param tint сам цвет
     */
    @Override
    public void setImageTintList(ColorStateList tint) {
        // Removing the tint must clear the existing filter here, because updateTintColor does
        // nothing when the tint is null.
        if (mTint != null && tint == null)
            clearColorFilter();
        mTint = tint;
        updateTintColor();
    }

    /**
     * Получение цвета картинки
     *
     * @return цвет картинки
     */
    @Nullable
    @Override
    public ColorStateList getImageTintList() {
        return mTint;
    }

    /**
     * Установка режима цвета
     *
     * @param tintMode режим цвета
     */
    @Override
    public void setImageTintMode(PorterDuff.Mode tintMode) {
        mTintMode = tintMode;
        updateTintColor();
    }

    /**
     * Получение режима цвета
     *
     * @return режим цвета
     */
    @Nullable
    @Override
    public PorterDuff.Mode getImageTintMode() {
        return mTintMode;
    }

    /**
     * Переопределенный метод для обработки изменения состояния представления
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateTintColor();
    }

    /**
     * Метод установки нового цвета на изображение
     */
    private void updateTintColor() {
        // Uses the colour for the current drawable state, falling back to the default colour, so a
        // pressed state with no colour of its own gets the default; a null mode means SRC_IN.
        if (mTint != null)
            setColorFilter(mTint.getColorForState(getDrawableState(), mTint.getDefaultColor()),
                    mTintMode != null ? mTintMode : PorterDuff.Mode.SRC_IN);
    }
}
