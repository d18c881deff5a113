package ru.dalretra.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that keeps the result of its onDraw in a bitmap. Subclasses draw only when drawCache
 * fails and call createCache once the picture is complete; clearCache forces the next redraw.
 */
public abstract class CachedView extends View {
    private Bitmap mCache;
    private Paint mCachePaint;
    private boolean mCreatingCache;

    public CachedView(Context context) {
        super(context);
        init(null, 0);
    }

    public CachedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CachedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Runs from the constructors, before the subclass's own field initialisers.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        mCachePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    public void clearCache() {
        mCache = null;
    }

    /**
     * Draws the cached picture. False when there is none, when it no longer fits the view, or
     * while the cache itself is being drawn.
     */
    protected boolean drawCache(Canvas canvas) {
        if (mCache == null || mCreatingCache || mCache.getWidth() != getWidth() || mCache.getHeight() != getHeight())
            return false;
        canvas.drawBitmap(mCache, 0, 0, mCachePaint);
        return true;
    }

    /**
     * Repeats onDraw on a bitmap of the view's size. The nested onDraw finds no cache and so draws
     * in full; its own createCache call returns at once.
     */
    protected void createCache() {
        if (mCreatingCache || getWidth() <= 0 || getHeight() <= 0)
            return;
        mCreatingCache = true;
        try {
            Bitmap cache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            onDraw(new Canvas(cache));
            mCache = cache;
        } finally {
            mCreatingCache = false;
        }
    }
}
