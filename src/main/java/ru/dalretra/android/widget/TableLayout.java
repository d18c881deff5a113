/*
 * Arranges children in a grid of mColumns equal-width columns, with an elementSpace gap between
 * cells and between rows. onMeasure gives every visible child the same exact cell size, walks the
 * children in order, wraps to a new row when a row is full, and sets its own height to the rows
 * that fit the height spec. onLayout repeats the walk with measured sizes and margins and shifts
 * each cell by offsetX and offsetY. Children lying wholly outside the content area are made
 * INVISIBLE instead of being laid out.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.dalretra.android.R;

public class TableLayout extends ViewGroup {
  protected float elementSpace = 0;
  protected Integer offsetX = 0;
  protected Integer offsetY = 0;

    protected Integer invisibleTopViews = 0;
    protected Integer visibleViews = 0;
    /**
     * Height spec size that makes onMeasure return before measuring any child; it starts at 0.
     */
    protected int lastMaxHeight = 0;
  protected int mColumns = 1;
  protected float columnWidthSize = 0f;

  public TableLayout(Context ctx) {
    super(ctx);
  }

  public TableLayout(Context ctx, AttributeSet atts) {
    super(ctx, atts);
    readAttributes(atts, 0);
  }

  public TableLayout(Context ctx, AttributeSet atts, int defStyle) {
    super(ctx, atts, defStyle);
    readAttributes(atts, defStyle);
  }

  /**
   * Reads the gap from index 0 of InlineLayout and the column count from index 0 of TableLayout.
   * An unreadable gap falls back to 0, and a missing count keeps the current mColumns, 1 by
   * default.
   */
  protected void readAttributes(AttributeSet atts, int style) {
    TypedArray inlineArray =
            getContext().getTheme().obtainStyledAttributes(atts, R.styleable.InlineLayout, style, 0);
    try{
      elementSpace = inlineArray.getDimension(0, 0);
    }catch(Exception e){
      //Вывалилось, используем длину по умолчанию
      elementSpace = 0;
    }
    inlineArray.recycle();

    TypedArray tableArray =
        getContext().getTheme().obtainStyledAttributes(atts, R.styleable.TableLayout, style, 0);
    mColumns = tableArray.getInteger(0, mColumns);
    tableArray.recycle();
  }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      //Elements placed in availible space
      int myWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

      // Splits the width left after the gaps evenly; for example, 320 px, elementSpace 10 and 3
      // columns give (320 - 20) / 3 = 100 px per cell, truncated to int.
      int elementWidth = (int) ((myWidth - elementSpace*(mColumns -1))/mColumns);
      int ws = MeasureSpec.makeMeasureSpec(elementWidth, MeasureSpec.EXACTLY);
      int lim = getChildCount();

      int myHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

      //Reset variables
      View child;
      int currentChildWidth;
      int currentChildHeight;
      int maxLineHeight = 0;
      int currentLineWidth = getPaddingLeft();
      int lineTop = getPaddingTop();
      int currentLineChildNum = -1;

      int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

      // When the height spec size equals lastMaxHeight, the size from super.onMeasure stands and
      // no child is measured.
      if (lastMaxHeight == maxHeight) {
        return;
      }

      int rows = (int) Math.ceil(lim / (float) mColumns);

      // float division keeps an empty layout (zero rows) from throwing
      float rowHeight = (myHeight - elementSpace * (rows - 1)) / (float) rows;

      // Each row gets an exact share of the free height after the gaps, as a cell of the width.
      // For example, myHeight 300, elementSpace 10 and 3 rows give (300 - 20) / 3 = 93 per child.
      int hs = MeasureSpec.makeMeasureSpec((int) rowHeight, MeasureSpec.EXACTLY);
      for (int i = 0; i < lim; i++) {
        child = this.getChildAt(i);
        // Anything not VISIBLE is skipped here, including INVISIBLE children, while onLayout skips
        // only GONE ones.
        if (child.getVisibility() != VISIBLE) {
          continue;
        } else {
          child.measure(ws, hs);
          currentChildWidth = elementWidth;
          currentChildHeight = child.getMeasuredHeight();
          //Считаем длину текущей строки
          int tmp = currentChildWidth;
          if (currentLineChildNum > 0) {
            tmp = (int) (tmp + elementSpace);
          }
          currentLineChildNum++;
          //Не влезли, новая строка
          if (currentLineWidth + tmp > myWidth + getPaddingLeft()) {
            currentLineWidth = getPaddingLeft();
            currentLineChildNum = 0;
            lineTop = (int) (lineTop + (maxLineHeight + elementSpace));

            maxLineHeight = 0;
          }
          // This test uses the row height before the current child is counted. Once that height
          // passes the spec size, measuring stops and later children add nothing to the height.
          if (lineTop + maxLineHeight + getPaddingBottom() > maxHeight) {
            break;
          }
          maxLineHeight = Math.max(maxLineHeight, currentChildHeight);

          currentLineWidth = currentLineWidth + tmp;
        }
      }
      Log.e("LINE", "Measured height: " + (lineTop + maxLineHeight + getPaddingBottom()));
      this.setMeasuredDimension(getMeasuredWidth(), lineTop + maxLineHeight + getPaddingBottom());
    }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

    int lim = getChildCount();
    LinearLayout.LayoutParams llp;

    View child;
    int currentChildWidth;
    int currentChildHeight;
    int maxLineHeight = 0;
    int currentLineWidth = getPaddingLeft();
    int lineTop = getPaddingTop();
    int currentLineChildNum = 0;

    int myWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    int myHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

    //Layout elements
    for (int i = 0; i < lim; i++) {
      child = this.getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      } else {
        try {
          // Margins come only from LinearLayout.LayoutParams. Any other params type is replaced by
          // zero-margin params of the same width and height, which are used for this pass only.
          llp = (LinearLayout.LayoutParams) child.getLayoutParams();
        } catch (ClassCastException e) {
          llp = new LinearLayout.LayoutParams(child.getLayoutParams().width, child.getLayoutParams().height);
          llp.setMargins(0, 0, 0, 0);
        }
        currentChildWidth =
                child.getMeasuredWidth() + llp.leftMargin + llp.rightMargin;
        currentChildHeight =
                child.getMeasuredHeight() + llp.topMargin + llp.bottomMargin;

        //Считаем длину текущей строки
        int tmp = currentChildWidth + currentLineWidth;
        if (currentLineChildNum > 0) {
          tmp = (int) (tmp + elementSpace);
        }
        //Не влезли, новая строка
        if (tmp > myWidth + getPaddingLeft()) {
          currentLineWidth = getPaddingLeft();
          lineTop = (int) (lineTop + (maxLineHeight + elementSpace));

          maxLineHeight = 0;
          currentLineChildNum = 0;
        }

        // offsetX and offsetY move only where the child is drawn. offsetX is added back when
        // currentLineWidth advances, so the row walk stays in unshifted coordinates.
        int ct = llp.topMargin + lineTop - offsetY;
        int cl = llp.leftMargin + currentLineWidth - offsetX;
        if (currentLineChildNum > 0) {
          cl = (int) (cl + elementSpace);
        }
        int cr = cl + child.getMeasuredWidth();
        int cb = ct + child.getMeasuredHeight();

        // Each check is against myWidth and myHeight, the size without padding. A hidden child
        // still counts toward the row height and width, so it keeps its cell.
        if (cb < 0) {
          setViewInvisible(i, child);
        } else if (ct > myHeight) {
          setViewInvisible(i, child);
        } else if (cr < 0) {
          setViewInvisible(i, child);
        } else if (cl > myWidth) {
          setViewInvisible(i, child);
        } else {
          setViewVisible(i, child);
          child.layout(cl,
                  ct,
                  cr,
                  cb);
        }
        if (maxLineHeight < currentChildHeight) {
          maxLineHeight = currentChildHeight;
        }

        // The next child starts after this child's right edge and right margin.
        currentLineWidth = cr + llp.rightMargin + offsetX;

        currentLineChildNum++;
      }
    }


  }

  /**
   * invalidate() only schedules a redraw, so the new gap is used at the next measure and layout
   * pass.
   */
  public void setElementSpace(Integer elementSpace) {
    this.elementSpace = elementSpace;
    this.invalidate();
  }

  /**
   * position is not used here; it is passed so overriding classes can act per index.
   */
  protected void setViewInvisible(int position, View view) {
    view.setVisibility(INVISIBLE);
  }

  protected void setViewVisible(int position, View view) {
    view.setVisibility(VISIBLE);
  }
}
