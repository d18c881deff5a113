/*
 * Places children left to right and wraps to a new row when the next child would pass the right
 * padding edge. A gap of elementSpace, read from the InlineLayout styleable, separates neighbours
 * on a row and also separates rows. onMeasure and onLayout walk the children with the same
 * wrapping rule, the first to total the height and the second to place them, so the two loops must
 * stay in agreement. Margins come from LinearLayout.LayoutParams when a child has them and are
 * treated as zero otherwise.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;

public class InlineLayout extends ViewGroup {

    /**
     * Gap in pixels, rounded from a dimension resource; 0 when none is read.
     */
    protected Integer elementSpace = 0;

    public InlineLayout(Context ctx) {
        super(ctx);
    }

    public InlineLayout(Context ctx, AttributeSet atts) {
        super(ctx, atts);
        readAttributes(atts, 0);
    }

    public InlineLayout(Context ctx, AttributeSet atts, int defStyle) {
        super(ctx, atts, defStyle);
        readAttributes(atts, defStyle);
    }

    protected void readAttributes(AttributeSet atts, int style) {
        try {
            Resources.Theme curTheme = getContext().getTheme();
            // Index 0 of the styleable is read as the resource id of a dimension. If that
            // attribute is absent the id is 0, getDimension throws, and the catch reports the
            // error and sets the gap to 0.
            TypedArray typedArray = curTheme.obtainStyledAttributes(atts, R.styleable.InlineLayout, style, 0);
            try {
                elementSpace = Math.round(getContext().getResources().getDimension(typedArray.getResourceId(0, 0)));
            } finally {
                // Recycled in finally so the TypedArray is released even when the lookup fails.
                typedArray.recycle();
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
            elementSpace = 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base class settles the layout's own width. That width caps each child through an
        // AT_MOST spec, while the UNSPECIFIED height lets each child report its natural height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int ws = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
        int hs = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
        int lim = getChildCount();
        int myWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int maxLineHeight = 0;
        int currentLineWidth = getPaddingLeft();
        int lineTop = getPaddingTop();
        int currentLineChildNum = 0;
        for (int i = 0; i < lim; ++i) {
            View child = getChildAt(i);
            // Gone children take no space and do not count toward the row.
            if (child.getVisibility() == GONE)
                continue;
            child.measure(ws, hs);
            android.widget.LinearLayout.LayoutParams llp;
            try {
                llp = (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();
            } catch (ClassCastException e) {
                llp = new android.widget.LinearLayout.LayoutParams(child.getLayoutParams().width, child.getLayoutParams().height);
                llp.setMargins(0, 0, 0, 0);
            }
            int currentChildWidth = child.getMeasuredWidth() + llp.leftMargin + llp.rightMargin;
            int currentChildHeight = child.getMeasuredHeight() + llp.topMargin + llp.bottomMargin;
            // tmp is the width this child adds to the current row, including the gap before it
            // unless it is the first on the row.
            int tmp = currentChildWidth;
            if (currentLineChildNum > 0)
                tmp += elementSpace;
            // Example: with left padding 10, content width 200, row at 180, gap 8 and a child 30
            // wide, 180 + 38 = 218 > 210. The child starts a new row at x 10 with no leading gap,
            // and the row top moves down by the previous row's height plus the gap.
            if (currentLineWidth + tmp > myWidth + getPaddingLeft()) {
                currentLineWidth = getPaddingLeft();
                lineTop += elementSpace + maxLineHeight;
                maxLineHeight = 0;
                tmp = currentChildWidth;
                currentLineChildNum = 0;
            }
            maxLineHeight = Math.max(maxLineHeight, currentChildHeight);
            currentLineWidth += tmp;
            ++currentLineChildNum;
        }
        // Height is the last row's top plus its tallest child plus the bottom padding; with no
        // visible children it is the vertical padding alone.
        setMeasuredDimension(getMeasuredWidth(), lineTop + maxLineHeight + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int lim = getChildCount();
        int myWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int maxLineHeight = 0;
        int currentLineWidth = getPaddingLeft();
        int lineTop = getPaddingTop();
        int currentLineChildNum = 0;
        for (int childIndex = 0; childIndex < lim; ++childIndex) {
            View child = getChildAt(childIndex);
            if (child.getVisibility() == GONE)
                continue;
            android.widget.LinearLayout.LayoutParams llp;
            try {
                llp = (android.widget.LinearLayout.LayoutParams) child.getLayoutParams();
            } catch (ClassCastException e) {
                llp = new android.widget.LinearLayout.LayoutParams(child.getLayoutParams().width, child.getLayoutParams().height);
                llp.setMargins(0, 0, 0, 0);
            }
            int currentChildWidth = child.getMeasuredWidth() + llp.leftMargin + llp.rightMargin;
            int currentChildHeight = child.getMeasuredHeight() + llp.topMargin + llp.bottomMargin;
            // Here tmp is the child's would-be right edge, including margins and gap, tested
            // against the same edge that onMeasure uses.
            int tmp = currentChildWidth + currentLineWidth;
            if (currentLineChildNum > 0)
                tmp += elementSpace;
            if (tmp > myWidth + getPaddingLeft()) {
                currentLineWidth = getPaddingLeft();
                lineTop += elementSpace + maxLineHeight;
                maxLineHeight = 0;
                currentLineChildNum = 0;
            }
            // Each child sits at the top of its row, shifted by its own margins; shorter children
            // are not centered within the row.
            int ct = lineTop + llp.topMargin;
            int cl = currentLineWidth + llp.leftMargin;
            if (currentLineChildNum > 0)
                cl += elementSpace;
            int cr = cl + child.getMeasuredWidth();
            int cb = ct + child.getMeasuredHeight();
            child.layout(cl, ct, cr, cb);
            if (maxLineHeight < currentChildHeight)
                maxLineHeight = currentChildHeight;
            // The next child on the line starts after this child's right margin.
            currentLineWidth = cr + llp.rightMargin;
            ++currentLineChildNum;
        }
    }

    public void setElementSpace(Integer elementSpace) {
        // The new gap is read by the next measure and layout pass.
        this.elementSpace = elementSpace;
        invalidate();
    }
}
