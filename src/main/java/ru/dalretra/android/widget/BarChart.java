/*
 * Draws COUNT vertical bars, one per DataSource index, each filled from the bottom by the
 * magnitude of its value as a fraction of the bar height, with an optional title under it. COUNT
 * is fixed once, when the class loads, from the screen width, and onMeasure sets an exact height
 * from the bar width that COUNT gives. onDraw first tries CachedView's cache and only renders,
 * then stores a new cache, when that fails. reloadData clears the cache and sets a flag, so the
 * next render calls prepareValues before reading any values. A tap whose down and up land on the
 * same bar is passed to the EventListener.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;

public class BarChart extends CachedView {
	/**
	 * prepareValues runs once per reload, before any getValue, isHighlighted or getTitle call for
	 * that render; values are read as fractions of the bar height.
	 */
	public interface DataSource {
		void prepareValues();
		float getValue(int i);
		boolean isHighlighted(int i);
		String getTitle(int i);
	}

	public interface EventListener {
		void onItemClicked(int i);
	}

	/**
	 * Pixel sizes worked out once, when the class loads, through ZenUtils.applyDimension.
	 */
	private static final int MARGIN = ZenUtils.applyDimension(8);
	private static final int MIN_WIDTH = ZenUtils.applyDimension(32);
	private static final int TEXT_SIZE = ZenUtils.applyDimension(12);
	private static final int TEXT_MARGIN = ZenUtils.applyDimension(2);

	public static final int COUNT;

	static {
		// Solving n bars plus (n-1) margins ≤ width gives n ≤ (width+MARGIN)/(MIN_WIDTH+MARGIN);
		// example in pixels: width 328, MARGIN 8, MIN_WIDTH 32 gives 336/40 = 8.4, floored to 8.
		float width = ZenUtils.getCurrentContext().getResources().getDisplayMetrics().widthPixels - ZenUtils.applyDimension(16) * 2;
		COUNT = (int) Math.floor((MARGIN + width) / (MIN_WIDTH + MARGIN));
	}

	private DataSource mDataSource;
	private EventListener mEventListener;
	/**
	 * Starts true so the first render calls prepareValues.
	 */
	private boolean mReload = true;
	private Paint mBackgroundPaint;
	private Paint mPaint;
	private Paint mHighlightedPaint;
	private Paint mTextPaint;
	private Paint mHighlightedTextPaint;
	/**
	 * -1 means no bar is under a pending down event.
	 */
	private int mTouchedItemIndex = -1;

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataSource(DataSource dataSource) {
		mDataSource = dataSource;
	}

	public DataSource getDataSource() {
		return mDataSource;
	}

	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
	}

	/**
	 * Without clearCache, onDraw would keep drawing the old cache and never reach prepareValues.
	 */
	public void reloadData(boolean animated) {
		mReload = true;
		clearCache();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		/* Detects a tap on a bar: the same bar must be under both down and up events. */
		int index = -1;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				float x = event.getX();
				float y = event.getY();
				// Gives a 10-unit margin around the content area; a touch in this margin left or
				// right of the bars counts as the first or last bar.
				float dip = ZenUtils.applyDimension(10);
				if (y > getPaddingTop() - dip && y < getHeight() - getPaddingBottom() + dip) {
					if (x < getPaddingLeft()) {
						if (x > getPaddingLeft() - dip) {
							index = 0;
						}
					} else if (x > getWidth() - getPaddingRight()) {
						if (x < getWidth() - getPaddingRight() + dip) {
							index = COUNT-1;
						}
					} else {
						/* x = (getItemWidth() + MARGIN) * index + getPaddingLeft(). */
						index = (int) ((x - getPaddingLeft() + MARGIN/2) / (getItemWidth() + MARGIN));
					}
				}
				// A down event records the bar; an up event fires only when it hits that same,
				// valid bar, and the record is then reset.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mTouchedItemIndex = index;
				} else if (mTouchedItemIndex == index && index != -1) {
					if (mEventListener != null) mEventListener.onItemClicked(index);
					mTouchedItemIndex = -1;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mTouchedItemIndex = -1;
				break;
			default:
				break;
		}
		// Returning true for every event keeps the following up events coming to this view.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = getContext().getResources().getDisplayMetrics().widthPixels - ZenUtils.applyDimension(16) * 2;
		// Same bar width as getItemWidth but from the screen width; example in pixels: (328+8)/8-8
		// = 34 wide, then 51 tall, plus 14 for the title row gives 65.
		int w = (int) (width + MARGIN) / COUNT - MARGIN;
		int h = (int) (w * 1.5);
		h += TEXT_MARGIN + TEXT_SIZE;
		super.onMeasure(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(h + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY)
		);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Renders only when there is a data source and drawCache did not draw anything.
		if (mDataSource != null && !drawCache(canvas)) {
			float height = getHeight() - getPaddingTop() - getPaddingBottom();
			float width = getItemWidth();
			float y = getPaddingTop();

			if (mReload) {
				mReload = false;
				mDataSource.prepareValues();
			}

			for (int i = 0; i < COUNT; i++) {
				boolean highlighted = mDataSource.isHighlighted(i);
				Paint paint = highlighted ? mHighlightedPaint : mPaint;
				Paint textPaint = highlighted ? mHighlightedTextPaint : mTextPaint;
				String title = mDataSource.getTitle(i);
				// Any nonzero magnitude below 0.03 is raised to 0.03 so tiny values stay visible;
				// zero leaves the bar empty.
				float ratio = Math.abs(mDataSource.getValue(i));
				if(ratio > 0 && ratio < 0.03f){
					ratio = 0.03f;
				}
				float x = getPaddingLeft() + (MARGIN + width) * i;
				if (title != null && title.length() > 0) {
					// Centre-aligned paints put the title under the middle of the bar, on the
					// bottom of the content area.
					canvas.drawText(title, x + width / 2F, y + height, textPaint);
				}
				// The background fills the whole bar track above the title row; the colored part
				// starts (1-ratio) of the way down, so a 50-pixel track with ratio 0.4 is filled
				// over its bottom 20 pixels.
				canvas.drawRect(x, y, x + width, y + height-TEXT_SIZE-TEXT_MARGIN, mBackgroundPaint);
				canvas.drawRect(x, y + (height-TEXT_SIZE-TEXT_MARGIN)*(1-ratio), x + width, y + height-TEXT_SIZE-TEXT_MARGIN, paint);
			}

			// Only reached after the full render, so the cache holds the finished chart.
			createCache();
		}
	}

	@Override
	protected void init(AttributeSet attrs, int defStyle) {
		super.init(attrs, defStyle);

		// getPaint returns a new Paint each time, so each color stays separate.
		mBackgroundPaint = getPaint();
		mBackgroundPaint.setColor(getResources().getColor(R.color.background));
		mPaint = getPaint();
		mPaint.setColor(getResources().getColor(R.color.turquoise));
		mHighlightedPaint = getPaint();
		mHighlightedPaint.setColor(getResources().getColor(R.color.red));
		mTextPaint = getPaint();
		mTextPaint.setColor(getResources().getColor(R.color.black));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mHighlightedTextPaint = getPaint();
		mHighlightedTextPaint.setColor(getResources().getColor(R.color.red));
		mHighlightedTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	private int getItemWidth() {
		// Same layout as COUNT: COUNT bars and COUNT-1 margins fill the padded width; example: 328
		// wide gives (336)/8-8 = 34.
		return (getWidth() - getPaddingLeft() - getPaddingRight() + MARGIN) / COUNT - MARGIN;
	}

	/**
	 * Shared anti-aliasing, font and text size; the bar and background paints get the text
	 * settings as well but draw no text.
	 */
	private Paint getPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setTypeface(ZenUtils.getAssetTypeface("roboto_regular"));
		paint.setTextSize(TEXT_SIZE);
		return paint;
	}

}
