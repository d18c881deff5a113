/*
 * Keeps a list of view holders in step with their views inside a wrapping InlineLayout, adding or
 * removing a holder and its view together. One shared event listener, set at construction or
 * through setChildEventListener, is handed to every holder as it is added. removeAllViews also
 * clears the holder list so that the two stay matched.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import ru.dalretra.android.holders.ViewHolder;

public class InlineHolderLayout<X extends ViewHolder> extends InlineLayout {

    protected ViewHolder.EventListener mChildEventListener;

    protected ArrayList<X> mItems = new ArrayList<X>();

    public InlineHolderLayout(Context ctx) {
        this(ctx, (ViewHolder.EventListener) null);
    }

    public InlineHolderLayout(Context ctx, AttributeSet atts) {
        this(ctx, null, atts);
    }

    public InlineHolderLayout(Context ctx, ViewHolder.EventListener eventListener) {
        this(ctx, eventListener, null);
    }

    public InlineHolderLayout(Context ctx, ViewHolder.EventListener eventListener, AttributeSet atts) {
        this(ctx, eventListener, atts, 0);
    }

    public InlineHolderLayout(Context ctx, ViewHolder.EventListener eventListener, AttributeSet atts, int defStyle) {
        super(ctx, atts, defStyle);
        mChildEventListener = eventListener;
    }

    public void addItem(X item) {
        mItems.add(item);
        // A holder keeps its own listener when no shared listener is set.
        if (mChildEventListener != null)
            item.setEventListener(mChildEventListener);
        addView(item.getView());
    }

    /**
     * The view is inserted at index, while the holder is appended to the end of mItems.
     */
    public void addItem(X item, int index) {
        mItems.add(item);
        if (mChildEventListener != null)
            item.setEventListener(mChildEventListener);
        addView(item.getView(), index);
    }

    public void removeItem(X item) {
        mItems.remove(item);
        removeView(item.getView());
    }

    public X removeItemAt(int position) {
        // position indexes mItems rather than the child views; an out-of-range position throws
        // from ArrayList.remove.
        X item = mItems.remove(position);
        removeView(item.getView());
        return item;
    }

    public void setChildEventListener(ViewHolder.EventListener eventListener) {
        // Applies the new listener, even null, to every existing holder, then keeps it for holders
        // added later.
        for (int i = 0; i < mItems.size(); ++i)
            mItems.get(i).setEventListener(eventListener);
        mChildEventListener = eventListener;
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        mItems.clear();
    }
}
