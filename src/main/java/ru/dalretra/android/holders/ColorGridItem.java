package ru.dalretra.android.holders;

import android.graphics.Color;
import android.view.View;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.PieView;

/**
 * Cell of the colour grid (layout colors_grid_item): a circle in the colour, or a grey ring for
 * "no colour", inside a ring that marks the selection. The holder is kept in the view's
 * R.string.view_holder tag.
 */
public class ColorGridItem {
    public View view;

    private final PieView mPieView;
    private final PieView mBackPieView;
    private Long mColor;

    private ColorGridItem(View view) {
        this.view = view;
        mPieView = (PieView) view.findViewById(R.id.pie_view);
        mBackPieView = (PieView) view.findViewById(R.id.back_pie_view);

        mPieView.setStartAngle(0);
        mPieView.setEndAngle(2 * Math.PI);
        // The colour circle leaves room for the selection ring around it.
        mPieView.setOuterRadius(0.75f, false);
        mBackPieView.setStartAngle(0);
        mBackPieView.setEndAngle(2 * Math.PI);
        mBackPieView.setInnerRadius(ZenUtils.applyDimension(2), true, true);

        view.setTag(R.string.view_holder, this);
    }

    /**
     * Returns the view's holder, created on first use, showing color (null = no colour).
     */
    public static ColorGridItem getItem(View view, Long color) {
        ColorGridItem item = (ColorGridItem) view.getTag(R.string.view_holder);
        if (item == null)
            item = new ColorGridItem(view);
        item.setColor(color);
        return item;
    }

    private void setColor(Long color) {
        mColor = color;
        if (color != null) {
            mPieView.setColor(ZenUtils.getColorFromInteger(color));
            mPieView.setInnerRadius(0, false, false);
        } else {
            mPieView.setColor(ZenUtils.getColor(R.color.separator));
            mPieView.setInnerRadius(ZenUtils.applyDimension(1), true, true);
        }
        mPieView.clearCache();
        mPieView.invalidate();
    }

    public void setSelected(boolean selected) {
        if (selected) {
            mBackPieView.setColor(mColor != null ? ZenUtils.getColorFromInteger(mColor) : ZenUtils.getColor(R.color.separator));
        } else {
            mBackPieView.setColor(Color.TRANSPARENT);
        }
        mBackPieView.clearCache();
        mBackPieView.invalidate();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }
}
