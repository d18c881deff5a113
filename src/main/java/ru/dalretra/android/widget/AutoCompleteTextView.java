/*
 * Extends the material auto-complete text field with a font loaded from assets, an optional
 * separator line along the bottom edge, and setSum overloads that show numbers as locale-formatted
 * text. init reads the font name from the Text attributes, then the separator color and height
 * from the EditText attributes. A separator Paint is made only for a positive height, and onDraw
 * draws the line after the base drawing so it lies on top.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.math.BigDecimal;
import java.text.NumberFormat;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;

public class AutoCompleteTextView extends MaterialAutoCompleteTextView {
	/**
	 * Used both as the stroke width and to place the line's centre half a stroke above the bottom
	 * edge.
	 */
	private float mSeparatorHeight;
	private Paint mSeparatorPaint;

	public AutoCompleteTextView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	protected void init(Context context, AttributeSet attrs, int defStyle) {
		// Used when attrs is null or the font attribute is absent.
		String name = "roboto_regular";
		if (attrs != null) {
			TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Text, 0, 0);
			// attribute index 0 - font name
			if (a.hasValue(0))
				name = a.getString(0);
			a.recycle();
			a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EditText, 0, 0);
			// attribute indices: 0 - separator color, 1 - separator height
			mSeparatorHeight = a.getDimension(1, 0);
			// With zero or no height mSeparatorPaint stays null and onDraw skips the line.
			if (mSeparatorHeight > 0) {
				mSeparatorPaint = new Paint();
				mSeparatorPaint.setStrokeWidth(mSeparatorHeight);
				mSeparatorPaint.setColor(a.getColor(0, getResources().getColor(R.color.separator)));
			}
			a.recycle();
		}
		// The asset font is loaded only outside the layout editor preview.
		if (!this.isInEditMode())
			setTypeface(name);
	}

	/**
	 * NumberFormat.getInstance() follows the default locale; in a US locale 1234.5 becomes
	 * "1,234.5".
	 */
	public void setSum(final Float value) {
		setText(NumberFormat.getInstance().format(value));
	}

	public void setSum(int value) {
		setText(NumberFormat.getInstance().format(value));
	}

	public void setSum(long value) {
		setText(NumberFormat.getInstance().format(value));
	}

	public void setSum(BigDecimal value) {
		setText(NumberFormat.getInstance().format(value));
	}

	public void setTypeface(final String name) {
		setTypeface(ZenUtils.getAssetTypeface(name));
	}

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);
		if (mSeparatorPaint != null)
			canvas.drawLine(0, getHeight() - mSeparatorHeight/2, getWidth() + getPaddingRight(), getHeight() - mSeparatorHeight/2, mSeparatorPaint);
	}
}
