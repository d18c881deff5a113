/*
 * Extends the platform TextView with an asset font, locale-formatted number setters, optional
 * separator lines along chosen edges, and zero-height measuring when both text and hint are empty.
 * Each constructor passes through init, which reads the font name and separator settings from XML.
 * The separator Paint is built on the first draw and kept, so the color and height setters update
 * it once it exists. The static setClickableText turns part of a view's text into a red link that
 * calls a given listener.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import java.math.BigDecimal;
import java.text.NumberFormat;

import ru.dalretra.android.R;
import ru.dalretra.android.support.MeasureUtils;
import ru.dalretra.android.support.ZenUtils;

public class TextView extends android.widget.TextView {
  /**
   * A null clickableText resets the text to a plain string and makes the listener an ordinary
   * click listener. Otherwise the first occurrence is used: "Accept terms" with "terms" gives
   * start 7 and end 12. When the text is null or lacks the phrase, clickableText alone replaces
   * the whole text.
   */
  public static void setClickableText(
          TextView view,
          String clickableText,
          final View.OnClickListener listener) {
    CharSequence text = view.getText();

    if (clickableText == null) {
      view.setText(text == null ? null : text.toString());
      view.setOnClickListener(listener);
    } else {
      int start;
      if (text == null) {
        start = 0;
      } else {
        start = text.toString().indexOf(clickableText);
      }
      if (start == -1) {
        start = 0;
        text = null;
      }
      ForegroundColorSpan color =
              new ForegroundColorSpan(view.getContext().getResources().getColor(R.color.red));
      ClickableSpan span = new ClickableSpan() {

        /**
         * Performs the click action associated with this span.
         */
        @Override
        public void onClick(View widget) {
          if (listener != null) listener.onClick(widget);
        }
      };
      int end = start + clickableText.length();
      // Spannable text gets the spans in place without setText; other text is wrapped in a new
      // SpannableString and set again.
      if (text != null && text instanceof Spannable) {
        ((Spannable)text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((Spannable)text).setSpan(color, start, end, 0);
      } else {
        if (text == null) text = clickableText;
        SpannableString spannableText = SpannableString.valueOf(text);
        spannableText.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(color, start, end, 0);
        view.setText(spannableText);
      }

      MovementMethod movementMethod = view.getMovementMethod();
      // A ClickableSpan receives taps only through LinkMovementMethod, so one is installed unless
      // it is already present.
      if ((movementMethod == null) || !(movementMethod instanceof LinkMovementMethod)) {
        view.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }
  }
  private float mSeparatorHeight, mSeparatorPadding;
  private int mSeparatorAlignment, mSeparatorColor;
  private Paint mSeparatorPaint;

  public TextView(Context context) {
    super(context);
    init(context, null, 0);
  }

  public TextView(Context context, AttributeSet attributes) {
    super(context, attributes);
    init(context, attributes, 0);
  }

  public TextView(Context context, AttributeSet attributes, int defStyle) {
    super(context, attributes, defStyle);
    init(context, attributes, defStyle);
  }

  /**
   * Without attributes, the font stays roboto_regular and the separator fields stay zero, so no
   * separator is drawn. With attributes, alignment defaults to 4, which draws a bottom line only.
   */
  protected void init(Context context, AttributeSet attributes, int defStyle) {
    String fontName = "roboto_regular";
    if (attributes != null) {
      TypedArray ta = getContext().getTheme().obtainStyledAttributes(
              attributes,
              R.styleable.Text,
              0, 0);
      if (ta.hasValue(0)) fontName = ta.getString(0);
      ta.recycle();

      ta = getContext().getTheme().obtainStyledAttributes(
              attributes,
              R.styleable.EditText,
              0, 0);
      mSeparatorHeight = ta.getDimension(1, 0f);
      mSeparatorPadding = ta.getDimension(2, 0f);
      mSeparatorAlignment = ta.getInt(3, 4);
      mSeparatorColor =
              ta.getColor(0, getResources().getColor(R.color.separator));
      ta.recycle();
    }
    // Font loading is skipped in the layout editor preview.
    if (!isInEditMode()) {
      this.setTypeface(fontName);
    }
  }

  public void setSum(BigDecimal sum) {
    // The default-locale NumberFormat adds digit grouping and rounds fractions to at most three
    // digits, so 1234.5678 shows as 1,234.568 in US English.
    setText(NumberFormat.getInstance().format(sum));
  }

  public void setSum(float sum) {
    setText(NumberFormat.getInstance().format(sum));
  }

  public void setSum(int sum) {
    setText(NumberFormat.getInstance().format(sum));
  }

  public void setSum(long sum) {
    setText(NumberFormat.getInstance().format(sum));
  }

  public void setTypeface(String fontName) {
    setTypeface(ZenUtils.getAssetTypeface(fontName));
  }

  public void setSeparatorPadding(int padding) {
    mSeparatorPadding = padding;
  }

  public void setSeparatorHeight(int height) {
    mSeparatorHeight = height;
    if (mSeparatorPaint != null) mSeparatorPaint.setStrokeWidth(mSeparatorHeight);
  }

  public void setSeparatorAlignment(int alignment) {
    mSeparatorAlignment = alignment;
  }

  public void setSeparatorColor(int color) {
    mSeparatorColor = color;
    if (mSeparatorPaint != null) mSeparatorPaint.setColor(mSeparatorColor);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // With both text and hint empty, the width from super is kept, but the height comes from
    // MeasureUtils.getMeasurement with a wanted size of 0, so the empty view can collapse.
    if ((getText() == null || getText().length() == 0) &&
        (getHint() == null || getHint().length() == 0)) {
      setMeasuredDimension(MeasureUtils.getMeasurement(widthMeasureSpec, getMeasuredWidth()),
              MeasureUtils.getMeasurement(heightMeasureSpec, 0));
    }
  }

  @Override
  protected void onDraw(@NonNull Canvas canvas) {
    super.onDraw(canvas);
    // Alignment bits combine, so 5 draws both top and bottom lines.
    if (mSeparatorHeight > 0) {
      if (mSeparatorPaint == null) {
        mSeparatorPaint = new Paint();
        mSeparatorPaint.setStrokeWidth(mSeparatorHeight);
        mSeparatorPaint.setColor(mSeparatorColor);
      }
      // alignment bits: 1 top, 2 left, 4 bottom, 8 right
      if ((mSeparatorAlignment & 1) > 0)
        canvas.drawLine(mSeparatorPadding, 0, getWidth() - mSeparatorPadding, 0, mSeparatorPaint);
      if ((mSeparatorAlignment & 2) > 0)
        canvas.drawLine(0, mSeparatorPadding, 0, getHeight() - mSeparatorPadding, mSeparatorPaint);
      // Top and left lines sit on coordinate 0, so half their stroke falls outside the view.
      // Bottom and right lines are moved in by half the height so the whole stroke shows.
      if ((mSeparatorAlignment & 4) > 0)
        canvas.drawLine(
                mSeparatorPadding, getHeight() - mSeparatorHeight / 2,
                getWidth() - mSeparatorPadding, getHeight() - mSeparatorHeight / 2,
                mSeparatorPaint
        );
      if ((mSeparatorAlignment & 8) > 0)
        canvas.drawLine(
                getWidth() - mSeparatorHeight / 2, mSeparatorPadding,
                getWidth() - mSeparatorHeight / 2, getHeight() - mSeparatorPadding,
                mSeparatorPaint
        );
    }
  }
}
