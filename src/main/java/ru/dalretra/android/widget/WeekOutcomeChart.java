/*
 * Draws a seven-column week chart in which each column stacks, from top to bottom, a two-part bar,
 * a day-of-month cell and an optional dot. setData wraps up to seven ItemData values in Item
 * objects and records whether any of them has a positive bar. onMeasure works out the column width
 * and content height, which onDraw and onTouchEvent both use. onDraw asks each Item to paint its
 * own column, and while no item has bar data it hides the bars and shows placeholder text. A
 * released touch is mapped to a column index for the click listener, and each draw of a selected
 * item reports that column's on-screen centre to the offset listener.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

public class WeekOutcomeChart extends View {

    private final static int ITEMS_COUNT = 7;

    private final Item[] mItems = new Item[ITEMS_COUNT];
    /**
     * Starts true and is only ever cleared, by setData; while true, every bar is hidden and the
     * placeholder text is drawn.
     */
    private boolean mIsEmpty = true;
    private float mItemWidth;
    private int mWidth;
    private int mHeight;

    private Paint mChartPaint;
    private Paint mCirclePaint;
    private Paint mPointPaint;
    private TextPaint mTextPaint;

    public WeekOutcomeChart(Context context) {
        super(context);
        init();
    }

    public WeekOutcomeChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeekOutcomeChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(ZenUtils.getDimension(R.dimen.calendar_text_size));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mChartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mChartPaint.setStyle(Paint.Style.FILL);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(ZenUtils.getColor(R.color.gray));

        mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setColor(ZenUtils.getColor(R.color.green));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Padding is subtracted here, so mWidth and mHeight describe only the content area.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        mWidth = widthSize;
        // Integer division drops the remainder: a 705 px content width gives 100 px columns and
        // leaves 5 px unused on the right.
        mItemWidth = widthSize / ITEMS_COUNT;
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else {
            // Without an exact height the view is 0.7 of its width; for example, 700 px wide gives
            // 490 px high.
            mHeight = (int) (widthSize * 0.7);
        }

        setMeasuredDimension(getPaddingLeft() + widthSize + getPaddingRight(), mHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because true is returned for every action, the whole gesture stays routed to this view
        // and the ACTION_UP arrives here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX() - getPaddingLeft();
            float y = event.getY() - getPaddingTop();

            // Releases that land in the padding or outside the content area are ignored.
            if (x > mWidth || x <= 0 || y > mHeight || y <= 0) {
                return true;
            }

            // With 100 px columns, x = 250 gives column 2. An x near the right edge of a 705 px
            // width gives 7, which the bound check rejects.
            int position = (int) (x / mItemWidth);
            if (position >= 0 && position < ITEMS_COUNT && mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(this, position);
            }
        }

        return true;
    }

    /**
     * Returns the screen X of a column's centre: the view's screen left plus (position + 0.5)
     * column widths. For example, left 0, position 2 and width 100 give 250.
     */
    private float getAbsoluteX(int position) {
        int[] location = new int[2];
        this.getLocationOnScreen(location);

        return (float) (location[0] + (position + 0.5) * mItemWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < mItems.length; ++i) {
            Item item = mItems[i];
            if (item != null) {
                // Column i starts i column widths from the left, and empty slots are skipped.
                item.drawItem(canvas, (int) (i * mItemWidth), (int) mItemWidth, mHeight);
            }
        }

        if (mIsEmpty) {
            // The height passed leaves out one column width for the date row and half a column for
            // the dot row, so the text is centred over the bar area only.
            drawEmptyDataPlaceholder(canvas, mWidth, (int) (mHeight - 1.5 * mItemWidth));
        }
    }

    private void drawEmptyDataPlaceholder(Canvas canvas, int width, int height) {
        String text = ZenUtils.getString(R.string.chart_calendar_placeholder);

        mTextPaint.setColor(ZenUtils.getColor(R.color.gray_cc));
        // mTextPaint is shared with the date labels, so its size is changed only for this text and
        // restored after drawing.
        float oldTextSize = mTextPaint.getTextSize();
        mTextPaint.setTextSize(ZenUtils.applyDimension(12));
        float x = width / 2;
        // Subtracting half of descent plus ascent (ascent is negative) puts the text's vertical
        // centre at height / 2. The extra 4 scaled units then push it slightly lower.
        float y = height / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2 + ZenUtils.applyDimension(4);

        canvas.drawText(text, x, y, mTextPaint);
        mTextPaint.setTextSize(oldTextSize);
    }

    public void setData(List<ItemData> data) {
        int itemsCount = data.size();
        // At most seven entries are used and any extra ones are ignored. Slots at or beyond
        // data.size() keep the Item they held before.
        for (int i = 0; i < itemsCount && i < ITEMS_COUNT; ++i) {
            ItemData itemData = data.get(i);
            mItems[i] = new Item(i, itemData);

            // Once any entry has a positive totalChartPrc, the flag stays false, including for
            // later calls.
            if (mIsEmpty) {
                mIsEmpty = !(itemData.totalChartPrc > 0);
            }
        }

        invalidate();
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnAbsolutePositionChangedListener(OnAbsoluteXOffsetChangedListener onAbsoluteXOffsetChangedListener) {
        mOnAbsoluteXOffsetChangedListener = onAbsoluteXOffsetChangedListener;
    }

    private OnAbsoluteXOffsetChangedListener mOnAbsoluteXOffsetChangedListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnAbsoluteXOffsetChangedListener {
        void onChange(float x);
    }

    /**
     * These are the date cell styles chosen by getDateBlockType. The *_IN_FUTURE values paint a
     * gray band across upcoming days, with rounded ends on the first and last day of the week. The
     * TODAY values draw an outlined circle.
     */
    enum DateType {
        NORMAL,
        TODAY,
        IN_FUTURE,
        FIST_IN_FUTURE,
        TODAY_SUNDAY,
        LAST_IN_FUTURE
    }

    /**
     * Represents one column, bound to its position index; the index picks the weekend label colour
     * and the screen position reported when the item is selected.
     */
    private class Item {

        private final ItemData mData;
        private final int mPosition;

        public Item(int position, ItemData data) {
            mData = data;
            mPosition = position;
        }

        private void drawItem(Canvas canvas, int x, int itemWidth, int containerHeight) {
            if (mData != null) {
                float dateBlockSize = itemWidth;
                // The rows from the top are: the bar area, which gets whatever height is left; a
                // square date cell one column wide; and a dot row half a column high. For example,
                // width 100 and height 490 give a 340 px bar area, the date cell at 340–440 and
                // the dot row at 440–490.
                float pointBlockSize = itemWidth / 2;
                float chartBlockSize = containerHeight - dateBlockSize - pointBlockSize;

                if (!mIsEmpty) {
                    drawChartBlock(canvas, x, itemWidth, chartBlockSize);
                }

                drawDateBlock(canvas, x, chartBlockSize, itemWidth, dateBlockSize);
                drawPointBlock(canvas, x, chartBlockSize + dateBlockSize, itemWidth, pointBlockSize);
            }
        }

        /**
         * totalChartPrc scales the bar against the usable height, and topChartPrc is the share of
         * the bar drawn as the light upper segment above the red lower one. Bars stand on a
         * baseline paddingV above the date cell and are inset by padding on each side.
         */
        private void drawChartBlock(Canvas canvas, float x, float width, float _height) {
            final int padding = ZenUtils.applyDimension(6);
            final int paddingV = ZenUtils.applyDimension(4);
            final int paddingD = ZenUtils.applyDimension(3) - 2;
            final int radius = ZenUtils.applyDimension(3);
            final float height = _height - paddingV;
            final float chartHeight = mData.totalChartPrc * height;
            final float wp = ZenUtils.applyDimension(8) + paddingD / 2;

            // When both segments are present, the bar is raised to at least 2 * wp so that each
            // segment can be wp tall. A topChartPrc of 1 means there is only the upper segment, so
            // no raise is applied.
            float minH = chartHeight > 0 && mData.topChartPrc > 0 && mData.topChartPrc != 1 && chartHeight < wp * 2 ? wp * 2 : chartHeight;

            float chartHeightOut = minH * (1 - mData.topChartPrc);
            float chartHeightIn = minH - chartHeightOut;

            // A segment shorter than wp is raised to wp, and the difference is taken from the
            // other segment. For example, wp 10, a 150 px bar and topChartPrc 0.05 give out 142.5
            // and in 7.5, which become 140 and 10.
            if (chartHeightOut > 0 && chartHeightOut < wp) {
                chartHeightOut = wp;
                chartHeightIn = minH - chartHeightOut;
            }

            if (chartHeightIn > 0 && chartHeightIn < wp) {
                chartHeightIn = wp;
                chartHeightOut = minH - chartHeightIn;
            }

            mChartPaint.setColor(ZenUtils.getColor(R.color.red));
            if (chartHeightOut > 0) {
                // When both segments exist, each gives up paddingD / 2 at the seam, which leaves a
                // gap of about paddingD between them.
                RectF rect = new RectF(x + padding, height - chartHeightOut + ((chartHeightIn > 0) ? paddingD / 2 : 0), x + width - padding, height);
                canvas.drawRoundRect(rect, radius, radius, mChartPaint);
            }

            if (chartHeightIn > 0) {
                mChartPaint.setColor(ZenUtils.getColor(R.color.pink_middle_light));
                RectF rect = new RectF(x + padding, height - chartHeightOut - chartHeightIn, x + width - padding, height - chartHeightOut - ((chartHeightOut > 0) ? paddingD / 2 : 0));
                canvas.drawRoundRect(rect, radius, radius, mChartPaint);
            }
        }

        private DateType getDateBlockType(Calendar c) {
            Date currentDate = new Date();
            // A zero interval means today, and a negative one is handled as an upcoming date. Any
            // positive interval falls through to NORMAL.
            long intervalInDays = ZenDate.getIntervalInDays(c.getTime(), currentDate);

            // 0 is the first day of the week, 6 is the last
            int dayOfWeek = ZenDate.getDayOfWeek(c.getTime());

            if (intervalInDays == 0) {
                if (dayOfWeek == 6) {
                    return DateType.TODAY_SUNDAY;
                } else {
                    return DateType.TODAY;
                }
            } else {
                if (intervalInDays < 0) {
                    if (dayOfWeek == 0) {
                        return DateType.FIST_IN_FUTURE;
                    } else if (dayOfWeek == 6) {
                        return DateType.LAST_IN_FUTURE;
                    } else {
                        return DateType.IN_FUTURE;
                    }
                }
            }

            return DateType.NORMAL;
        }

        private void drawDateBlock(Canvas canvas, float x, float y, float width, float height) {
            final float cx = x + width / 2;
            final float cy = y + height / 2;

            int colorId;

            // The TODAY branch leaves the shared paint in STROKE style, so FILL is set again on
            // every call.
            mCirclePaint.setStyle(Paint.Style.FILL);
            final DateType type = getDateBlockType(mData.calendar);
            switch (type) {
                case IN_FUTURE:
                    mCirclePaint.setColor(ZenUtils.getColor(R.color.gray_ee));
                    canvas.drawRect(x, y, x + width, y + height, mCirclePaint);
                    break;
                case FIST_IN_FUTURE:
                case LAST_IN_FUTURE:
                    mCirclePaint.setColor(ZenUtils.getColor(R.color.gray_ee));
                    // A full circle plus a half-width rectangle gives a band end that is rounded
                    // on one side only: the first upcoming day is rounded on the left and the last
                    // on the right.
                    canvas.drawCircle(cx, cy, width / 2, mCirclePaint);
                    if (type == DateType.FIST_IN_FUTURE) {
                        canvas.drawRect(x + width / 2, y, x + width, y + height, mCirclePaint);
                    } else {
                        canvas.drawRect(x, y, x + width / 2, y + height, mCirclePaint);
                    }
                    break;
                case TODAY:
                case TODAY_SUNDAY:
                    // Today gets a band on its right half only, joining it to the upcoming days.
                    // On the last day of the week nothing follows, so no band is drawn.
                    if (type == DateType.TODAY) {
                        mCirclePaint.setColor(ZenUtils.getColor(R.color.gray_ee));
                        canvas.drawRect(x + width / 2, y, x + width, y + height, mCirclePaint);
                    }
                    mCirclePaint.setColor(ZenUtils.getColor(R.color.white));
                    canvas.drawCircle(cx, cy, width / 2, mCirclePaint);
                    mCirclePaint.setColor(ZenUtils.getColor(R.color.gray_96));
                    mCirclePaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(cx, cy, width / 2, mCirclePaint);
                    break;
                default:
                    break;
            }

            // A selected day is covered by a filled circle, and its column centre is reported on
            // every draw in which it is selected.
            if (mData.selected) {
                mCirclePaint.setColor(ZenUtils.getColor(R.color.gray_96));
                mCirclePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, width / 2, mCirclePaint);
                float absoluteX = getAbsoluteX(mPosition);
                if (mOnAbsoluteXOffsetChangedListener != null) {
                    mOnAbsoluteXOffsetChangedListener.onChange(absoluteX);
                }
            }

            // The weekend colour is keyed to column index rather than to the date. Otherwise
            // today's label is black and every other label is gray.
            if (mPosition == 5 || mPosition == 6) { // Суббота, Воскресенье
                colorId = R.color.red;
            } else if (type == DateType.TODAY || type == DateType.TODAY_SUNDAY) {
                colorId = R.color.black;
            } else {
                colorId = R.color.gray;
            }

            String dateText = mData.getDateString();
            float tx = x + width / 2;
            float ty = y + height / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            // White for a selected day overrides every colour chosen above.
            mTextPaint.setColor(ZenUtils.getColor(mData.selected ? R.color.white : colorId));
            canvas.drawText(dateText, tx, ty, mTextPaint);
        }

        private void drawPointBlock(Canvas canvas, float x, float y, float width, float height) {
            // The dot is drawn only for a positive pointCount, with a fixed radius of 3 scaled
            // units, centred in the dot row.
            if (mData.pointCount > 0) {
                mPointPaint.setColor(ZenUtils.getColor(R.color.green));
                canvas.drawCircle(x + width / 2, y + height / 2, ZenUtils.applyDimension(3), mPointPaint);
            }
        }
    }

    /**
     * Holds the input for one column. Item reads these fields on each draw, so changes show after
     * the next invalidate.
     */
    public static class ItemData {
        public final Calendar calendar = Calendar.getInstance();
        public float totalChartPrc = 0;
        public float topChartPrc = 0;
        public int pointCount = 0;
        public boolean selected = false;

        /**
         * Copies the instant into this item's own Calendar, so later changes to the argument do
         * not affect the chart.
         */
        public void setDate(Calendar calendar) {
            this.calendar.setTime(calendar.getTime());
        }

        /**
         * Returns the day of the month without padding, for example "7".
         */
        String getDateString() {
            return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }
    }
}
