/*
 * Turns an EditText into a dropdown picker: typing is disabled and a tap opens a PopupWindow
 * holding a ListView just below the field. Picking a row puts that item's toString into the text,
 * records its index and notifies the EventListener. Adapters are wrapped in SpinnerAdapter, which
 * highlights a row through its ViewHolder tag. The popup and list are built on first show and
 * dropped on a configuration change or a BadTokenException, so the next show builds them again. An
 * optional down arrow is reserved in initExtraPadding, shaped in onLayout and painted in onDraw.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.holders.PopupListItemViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.ZenUtils;

/**
 * T is only the type that getSelectedItem casts items to; nothing checks that the adapter's items
 * match it.
 */
public class Spinner<T> extends EditText {
    protected ListView mPopupList;
    protected PopupWindow mPopup;
    protected ListAdapter mPopupAdapter;
    /**
     * Index into mPopupAdapter; setters keep it at 0 or above, but setSelection stores it even
     * past the adapter's end, so readers check bounds.
     */
    protected int mSelectedIndex;
    /**
     * Set to whatever position SpinnerAdapter.getItem last served, including calls made for
     * setText and getSelectedItem; getView highlights the row that matches it.
     */
    protected int mLastSelectedIndex;
    protected EventListener mEventListener;
    protected int mPopupBackground;
    protected boolean mArrowEnabled;

    private Paint mPaint;
    private Path mPath;
    private int mArrowSize;
    /**
     * When set, a tap calls this listener instead of opening the popup.
     */
    protected View.OnClickListener mOnClickListener;
    /**
     * Lets a show that failed with BadTokenException retry once without recursing again.
     */
    private boolean mRetryingShow;


    public Spinner(Context context) {
        super(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.style.EditText_Spinner);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // The arrow's width in scaled units; its triangle is half as tall.
        mArrowSize = ZenUtils.applyDimension(10);

        if (null != attrs) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Spinner, defStyleAttr, 0);
            // Indices are positions within the Spinner styleable; a background of 0 means none was
            // given and is replaced at the end of init.
            mArrowEnabled = typedArray.getBoolean(7, false);
            mPopupBackground = typedArray.getResourceId(4, 0);

            // The entries become the adapter before super.init runs, so the first entry's text is
            // set before the base EditText setup.
            CharSequence[] values = typedArray.getTextArray(0);
            if (null != values) {
                int itemLayoutId = typedArray.getResourceId(5, R.layout.popup_list_item);
                setAdapter(new ArrayAdapter(getContext(), itemLayoutId, values));
            }
            typedArray.recycle();
        }
        super.init(context, attrs, defStyleAttr);

        // With no key listener and no input type, only the popup can change the text; the view
        // stays focusable so a tap can request focus, and focus sets the arrow color.
        setKeyListener(null);
        setInputType(InputType.TYPE_NULL);
        setClickable(true);
        setLongClickable(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (mPopupBackground == 0) {
            mPopupBackground = R.drawable.popup;
        }
    }

    public void show() {
        // This onClick fires on every show call, including the retried one after a
        // BadTokenException.
        if (null != mEventListener) {
            mEventListener.onClick(this);
        }
        try {
            // The list and popup are always created or dropped together; either being null
            // triggers a rebuild.
            if (null == mPopupList || null == mPopup) {
                mPopupList = (ListView) ZenUtils.inflateLayout(R.layout.popup_list);
                mPopupList.setVerticalFadingEdgeEnabled(false);
                mPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The order is: store the index, set the text, dismiss, then notify, so
                        // the listener sees the new text and index.
                        mSelectedIndex = position;
                        Spinner.this.setText(parent.getAdapter().getItem(position).toString());

                        mPopup.dismiss();

                        if (null != mEventListener) {
                            mEventListener.onItemSelected(Spinner.this, position);
                        }
                    }
                });
                mPopupList.setAdapter(mPopupAdapter);
                // A focusable popup as wide as allowed and as tall as its rows, with the dropdown
                // animation and background below.
                mPopup = new PopupWindow(mPopupList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mPopup.setBackgroundDrawable(getContext().getResources().getDrawable(mPopupBackground));
                mPopup.setAnimationStyle(R.style.PopupAnimation);
                mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Losing focus on dismiss makes onDraw switch the arrow back to its
                        // unfocused color.
                        clearFocus();
                    }
                });
            }


            try {
                int coordinatesOfSpinner[] = new int[2];
                Spinner.this.getLocationOnScreen(coordinatesOfSpinner);
                // Places the popup's top left at the field's left and just above its bottom
                // padding, e.g. screen top 300, height 120 and paddingBottom 20 give y 400.
                mPopup.showAtLocation(Spinner.this, Gravity.TOP | Gravity.LEFT, coordinatesOfSpinner[0], coordinatesOfSpinner[1] + getHeight() - getPaddingBottom());
            } catch (WindowManager.BadTokenException e) {
                mPopupList = null;
                mPopup = null;
                if (!mRetryingShow) {
                    mRetryingShow = true;
                    try {
                        show();
                    } finally {
                        mRetryingShow = false;
                    }
                }
                return;
            }
            // Runs only after a successful showAtLocation, to bring the current index into view
            // and mark it as the list's selection.
            mPopupList.smoothScrollToPosition(mSelectedIndex);
            mPopupList.setItemsCanFocus(true);
            mPopupList.requestFocusFromTouch();
            mPopupList.setSelection(mSelectedIndex);
        } catch (Exception e) {
            DalreTra.reportException(e);
        }
    }


    @Override
    protected void initExtraPadding() {
        super.initExtraPadding();
        if (mArrowEnabled) {
            // Room for the arrow plus a 4-unit gap, e.g. arrow 10 gives 14 scaled units of extra
            // right padding.
            extraPaddingRight = mArrowSize + ZenUtils.applyDimension(4);
        }
    }

    public void setPopupBackground(Integer popupBackground) {
        this.mPopupBackground = popupBackground;
        if (null != mPopup) {
            mPopup.setBackgroundDrawable(getContext().getResources().getDrawable(mPopupBackground));
        }
    }

    public PopupWindow getPopup() {
        return mPopup;
    }

    public ListAdapter getAdapter() {
        return mPopupAdapter;
    }

    /**
     * Unlike setAdapter, this leaves the text as it is; it only wraps the adapter, keeps the index
     * in range and syncs mLastSelectedIndex so the highlight matches.
     */
    public void setOnlyAdapter(ListAdapter adapter) {
        Spinner<T>.SpinnerAdapter spinnerAdapter = new SpinnerAdapter(adapter);
        this.mPopupAdapter = spinnerAdapter;

        // Checks against the unwrapped adapter's count; an empty adapter still leaves the index at
        // 0.
        if (mSelectedIndex < 0 || mSelectedIndex >= adapter.getCount()) {
            mSelectedIndex = 0;
        }
        mLastSelectedIndex = mSelectedIndex;

        if (null != mPopupList) {
            mPopupList.setAdapter(spinnerAdapter);
        }
    }

    public void setAdapter(ListAdapter adapter) {
        Spinner<T>.SpinnerAdapter spinnerAdapter = new SpinnerAdapter(adapter);
        this.setAdapter(spinnerAdapter);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener = l;
    }

    protected void setAdapter(Spinner<T>.SpinnerAdapter adapter) {
        this.mPopupAdapter = adapter;
        if (null != mPopupList) {
            mPopupList.setAdapter(adapter);
        }

        if (mSelectedIndex < 0 || mSelectedIndex >= adapter.getCount()) {
            mSelectedIndex = 0;
        }

        // An empty adapter leaves the current text unchanged; otherwise this getItem call also
        // sets mLastSelectedIndex.
        if (adapter.getCount() > 0) {
            this.setText(adapter.getItem(mSelectedIndex).toString());
        }
    }

    /**
     * Moves the index without changing the text or calling the listener; negatives become 0, but
     * there is no upper bound.
     */
    public void setOnlySelection(int position) {
        mSelectedIndex = Math.max(0, position);
        if (null != mPopupList) {
            mPopupList.requestFocusFromTouch();
            mPopupList.setSelection(mSelectedIndex);
        }
    }

    // переопределено
    @Override
    public void setSelection(int position) {
        if (position < 0) {
            position = 0;
        }
        this.mSelectedIndex = position;
        // A position past the end is stored, but the text, the list and the listener are left
        // unchanged.
        if (null != getAdapter() && position < getAdapter().getCount()) {
            this.setText(getAdapter().getItem(position).toString());
            if (null != mPopupList) {
                mPopupList.requestFocusFromTouch();
                mPopupList.setSelection(mSelectedIndex);
            }

            if (null != mEventListener) {
                mEventListener.onItemSelected(this, position);
            }
        }
    }

    public T getSelectedItem() {
        if (null != mPopupAdapter && mSelectedIndex >= 0 && mSelectedIndex < mPopupAdapter.getCount()) {
            // Unchecked cast: a mismatched T fails only at the caller's use. This getItem also
            // updates mLastSelectedIndex.
            return (T) mPopupAdapter.getItem(mSelectedIndex);
        }
        return null;
    }

    public void setEventListener(EventListener listener) {
        this.mEventListener = listener;
    }

    public int getSelectedItemPosition() {
        return this.mSelectedIndex;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Returning false on a disabled ACTION_DOWN declines the gesture, so its later events are
        // not delivered here.
        if (action == MotionEvent.ACTION_DOWN && !this.isEnabled()) {
            return false;
        }

        if (!hasFocus()) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                requestFocus();
            }
        }

        // clearButtonClicking belongs to the base EditText; while it is set, a release does not
        // open the popup or call the click listener.
        if (!clearButtonClicking) {
            if (action == MotionEvent.ACTION_UP) {
                if (null != mOnClickListener) {
                    mOnClickListener.onClick(this);
                } else {
                    show();
                }
            }
        }

        // The base handling still runs, but its result is ignored and the event always counts as
        // consumed.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dropping both references makes the next show build a fresh popup for the new
        // configuration.
        if (null != mPopup && mPopup.isShowing()) {
            mPopup.dismiss();
        }
        mPopup = null;
        mPopupList = null;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (mArrowEnabled) {
            if (null == mPaint) {
                mPaint = new Paint();
                mPaint.setAntiAlias(true);
            }
            int color;
            // Focused uses the primary color; otherwise the underline color, unless it is -1, or
            // else the base color's RGB at alpha 0x1e.
            if (this.hasFocus()) {
                color = getPrimaryColor();
            } else {
                if (getUnderlineColor() != -1) {
                    color = getUnderlineColor();
                } else {
                    color = 0x1e000000 | (0xffffff & getBaseColor());
                }
            }

            mPaint.setColor(color);

            // mPath is built in onLayout, so drawing relies on a layout pass having run with the
            // arrow enabled.
            canvas.drawPath(mPath, mPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mArrowEnabled) {
            if (null == mPath) {
                mPath = new Path();
            }

            // Inner right edge in view coordinates, which becomes the arrow's right corner.
            int x = right - left - getInnerPaddingRight();
            int y;

            // The triangle spans y to y + size/2, so subtracting size/4 centers it on the chosen
            // line: half a text height in from the top or bottom padding, or the middle of the
            // padded area otherwise.
            if ((getGravity() & Gravity.TOP) == Gravity.TOP) {
                y = (int) (getPaddingTop() + getTextSize() / 2f - mArrowSize / 4f);
            } else if ((getGravity() & Gravity.BOTTOM) == Gravity.BOTTOM) {
                y = (int) ((bottom - top) - getPaddingBottom() - getTextSize() / 2f - mArrowSize / 4f);
            } else {
                y = (int) (getPaddingTop() + ZenUtils.applyDimension(1) + (bottom - top - getPaddingTop() - getPaddingBottom()) / 2f - mArrowSize / 4f);
            }

            mPath.reset();
            // Down-pointing triangle, e.g. size 10 gives corners (x-10, y), (x, y) and an apex at
            // (x-5, y+5).
            mPath.moveTo(x - mArrowSize, y);
            mPath.lineTo(x, y);
            mPath.lineTo(x - mArrowSize / 2, y + mArrowSize / 2);
            mPath.close();
        }
    }

    /**
     * Passes counts, ids and items through to the wrapped adapter, records each position fetched,
     * and highlights the matching row in getView.
     */
    protected class SpinnerAdapter extends BaseAdapter {
        protected ListAdapter mAdapter;

        public SpinnerAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            // This side effect keeps the highlighted row in step with the last item read, such as
            // the one put into the text after a pick.
            Spinner.this.mLastSelectedIndex = position;
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            try {
                itemView = mAdapter.getView(position, convertView, parent);

                // The highlight is applied only when the row carries a ViewHolder tag under
                // R.string.view_holder.
                Object viewHolderTag = itemView.getTag(R.string.view_holder);
                if (viewHolderTag instanceof ViewHolder) {
                    ((ViewHolder) viewHolderTag).setSelected(mLastSelectedIndex == position);
                }
            } catch (Exception e) {
                // If the wrapped adapter's getView throws, a PopupListItemViewHolder row showing
                // the item's toString is used instead.
                PopupListItemViewHolder holder = ViewHolder.getViewHolder(PopupListItemViewHolder.class, convertView, parent);
                holder.textLabel.setText(mAdapter.getItem(position).toString());
                holder.setSelected(mLastSelectedIndex == position);

                itemView = holder.view;
            }
            return itemView;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Null observers are ignored rather than passed to BaseAdapter.
            if (null != observer) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }

    public void refreshListViewItems() {
        // Works only between a show that built the list and a configuration change that drops it;
        // at other times mPopupList is null.
        mPopupList.invalidateViews();
    }

    // слушатель
    public static interface EventListener<T> {
        public void onItemSelected(Spinner<T> spinner, int position);

        public void onClick(View view);
    }
}
