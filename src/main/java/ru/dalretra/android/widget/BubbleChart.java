/*
 * Lays out adapter-supplied items as a packed bubble chart, one child view per circle. Positions
 * for two or more items are computed by a d3 pack layout run inside an off-screen WebView. The
 * script posts its result back through a JavaScript bridge, or through the console log on old API
 * levels. reloadData and size changes call layoutItems, which computes positions on a shared
 * worker thread and then applies them on the main thread through layoutCurrentItems.
 * layoutCurrentItems recycles child views by view type through a scrap pool and a longer-lived
 * cache.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.Processor;
import ru.dalretra.android.support.Wrapper;
import ru.dalretra.android.support.ZenUtils;

public class BubbleChart extends ViewGroup implements Chart {
    /**
     * How long the worker waits for the page's answer before getDrawItems gives up and returns
     * null.
     */
    private static final long JS_TIMEOUT_SECONDS = 5;
    /**
     * One looper thread shared by every chart in the process, so layout requests from all charts
     * run one at a time in posting order.
     */
    private static HandlerThread sWorkerThread;
    private static Handler sWorkerHandler;

    /**
     * Creates and starts the shared thread on first use; the synchronized static method keeps two
     * charts from creating two threads.
     */
    private static synchronized Handler getWorkerHandler() {
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("ru.dalretra.android.bubbleChartThread");
            sWorkerThread.start();
            sWorkerHandler = new Handler(sWorkerThread.getLooper());
        }
        return sWorkerHandler;
    }

    private WebView mWebView;
    private Adapter mAdapter;
    /**
     * Items from the adapter; an item whose mItem is set already carries computed positions.
     */
    private Item[] mItems;
    /**
     * Items with pixel positions and radii relative to the content area, as last applied; null
     * means no children are shown.
     */
    private Item[] mDrawItems;
    /**
     * Holders removed from the layout, keyed by view type, kept for reuse on later layouts.
     */
    private SparseArray<ArrayList<ViewHolder>> mViewHolderCache = new SparseArray<>();
    /**
     * Gap passed to d3 as pack padding; half of it also widens each child's touch circle.
     */
    private int mItemsMargin = ZenUtils.applyDimension(0);


    public BubbleChart(Context context) {
        super(context);
        init(null, 0);
    }

    public BubbleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BubbleChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * mJsInterface is already set here because field initializers run before the constructor body.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        mWebView = new WebView(getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The script calls "android.onData", so the bridge name must stay in step with the
        // generated HTML.
        if (Build.VERSION.SDK_INT >= 11) {
            mWebView.addJavascriptInterface(mJsInterface, "android");
        } else {
            // On older API levels the script logs its JSON instead, and every console message is
            // routed to the same callback queue.
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    mJsInterface.onData(consoleMessage.message());
                    return true;
                }
            });
        }
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Relayouts with the content size, without padding, only when the value changes.
     */
    public void setItemsMargin(int value) {
        if (mItemsMargin != value) {
            mItemsMargin = value;
            layoutItems(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        }
    }

    @Override
    public void reloadData(boolean animated) {
        // Empty or missing items clear the chart at once.
        mItems = mAdapter != null ? mAdapter.getItems(this) : null;
        if (mItems == null || mItems.length <= 0) {
            mDrawItems = null;
            mItems = null;
            layoutCurrentItems();
        } else if (mItems[0].mItem != null) {
            mDrawItems = mItems;
            layoutCurrentItems();
        } else {
            layoutItems(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns false only when the touch falls inside a child's circle, so children get touches
        // on their bubbles and the chart takes all others.
        if (getChildCount() > 0) {
            // check if pressed in touch zone for any child item
            float x = ev.getX();
            float y = ev.getY();
            for (int index = 0; index < getChildCount(); index++) {
                ViewHolder holder = (ViewHolder) getChildAt(index).getTag(R.string.view_holder);
                if (holder.getView().getLeft() <= x && x <= holder.getView().getRight() && holder.getView().getTop() <= y && y <= holder.getView().getBottom()) {
                    // For a 100x100 child at the origin with margin 10, r is 55 around (50,50): a
                    // touch at (80,80) gives 1800 < 3025 and reaches the child, while (90,90)
                    // gives 3200 and is intercepted.
                    float r = Math.min(holder.getView().getWidth(), holder.getView().getHeight()) / 2.0F + mItemsMargin / 2.0F;
                    float cx = holder.getView().getLeft() + holder.getView().getWidth() / 2.0F;
                    float cy = holder.getView().getTop() + holder.getView().getHeight() / 2.0F;
                    if ((x - cx) * (x - cx) + (y - cy) * (y - cy) < r * r) {
                        // item pressed, don't intercept
                        return false;
                    }
                }
            }
        }
        // Touches outside every circle, or with no children, are intercepted.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Relayouts only when the bounds change, so plain layout passes do not restart the
        // packing.
        if (changed) {
            layoutItems(right - left - getPaddingLeft() - getPaddingRight(), bottom - top - getPaddingTop() - getPaddingBottom());
        }
    }

    /**
     * Appends to a per-type stack, creating the list the first time a type is seen.
     */
    private static void putViewHolder(SparseArray<ArrayList<ViewHolder>> cache, ViewHolder holder) {
        ArrayList<ViewHolder> holders = cache.get(holder.mViewType);
        if (holders == null) {
            holders = new ArrayList<>();
            cache.put(holder.mViewType, holders);
        }
        holders.add(holder);
    }

    /**
     * Takes the most recently stored holder of that type, or null when none is left or the cache
     * is null.
     */
    private static ViewHolder popViewHolder(SparseArray<ArrayList<ViewHolder>> cache, int viewType) {
        ArrayList<ViewHolder> holders = cache != null ? cache.get(viewType) : null;
        return holders != null && holders.size() != 0 ? holders.remove(holders.size() - 1) : null;
    }

    /**
     * Rebuilds the children from mDrawItems.
     */
    private void layoutCurrentItems() {
        SparseArray<ArrayList<ViewHolder>> scrapHolders = new SparseArray<>();
        // Detaching from the highest index down keeps the lower indexes valid while the loop runs.
        for (int index = getChildCount() - 1; index >= 0; index--) {
            ViewHolder holder = (ViewHolder) getChildAt(index).getTag(R.string.view_holder);
            BubbleChart.this.detachViewFromParent(index);
            putViewHolder(scrapHolders, holder);
        }
        if (mDrawItems != null) {
            for (int index = 0; index < mDrawItems.length; index++) {
                Item item = mDrawItems[index];
                ViewHolder holder = popViewHolder(scrapHolders, item.viewType);
                // A scrap holder is still known to the parent as detached, so it is reattached
                // instead of added.
                boolean detached = holder != null;
                if (!detached) {
                    holder = popViewHolder(mViewHolderCache, item.viewType);
                }

                if (holder == null) {
                    // Only when neither pool has a holder of this type; the type is stored so the
                    // holder can go back to the right stack later.
                    holder = mAdapter.onCreateViewHolder(BubbleChart.this, item.viewType);
                    holder.mViewType = item.viewType;
                }
                mAdapter.onBindViewHolder(BubbleChart.this, holder, index, item.mItem);
                if (!detached) {
                    addView(holder.getView());
                } else {
                    BubbleChart.this.attachViewToParent(holder.getView(), index, holder.getView().getLayoutParams());
                }

                // Item coordinates are circle centers, so the corner is center minus radius,
                // shifted by the padding.
                int left = (int) (item.mX - item.mR) + getPaddingLeft();
                int top = (int) (item.mY - item.mR) + getPaddingTop();
                // The radius is truncated before doubling, so mR = 10.7 gives a 20-pixel square.
                holder.getView().measure(MeasureSpec.makeMeasureSpec((int) item.mR * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) item.mR * 2, MeasureSpec.EXACTLY));
                holder.getView().layout(left, top, (int) item.mR * 2 + left, (int) item.mR * 2 + top);
            }
        }
        // Scrap holders not reused are removed from the parent for good and kept in
        // mViewHolderCache.
        for (int index = 0; index < scrapHolders.size(); index++) {
            for (ViewHolder holder : scrapHolders.get(scrapHolders.keyAt(index))) {
                this.removeDetachedView(holder.getView(), false);
                putViewHolder(mViewHolderCache, holder);
            }
        }
        this.invalidate();
    }

    /**
     * Blocks the calling thread until the page reports its result, for at most
     * JS_TIMEOUT_SECONDS (then null). The page is loaded on the main thread, so this is called from
     * the worker thread. A single item needs no packing and returns at once.
     */
    public Item[] getDrawItems(final Item[] items, final int width, final int height, final int itemsMargin) {
        Item[] drawItems;
        // One item fills the area with no page load.
        if (items.length == 1) {
            drawItems = getSingleDrawItem(items, width, height);
        } else {
            CountDownLatch latch = new CountDownLatch(1);

            final Wrapper<String> wrapper = new Wrapper<>();
            Processor<String> callback = new Processor<String>() {
                @Override
                public void onNext(String json) {
                    wrapper.object = json;
                    latch.countDown();
                }
            };
            // Callbacks queue in order and each page answer goes to the oldest one, which matches
            // the worker running requests one at a time.
            mJsCallbacks.add(callback);

            try {
                final JSONArray data = new JSONArray();
                for (Item source : items) {
                    // For items that already carry positions, the source item's id and value are
                    // sent.
                    Item item = source.mItem != null ? source.mItem : source;
                    JSONObject json = new JSONObject();
                    json.put("id", item.id);
                    json.put("value", item.value);
                    data.put(json);
                }

                // Packs into a square of the smaller side; sort(null) keeps input order, so leaf i
                // of the result belongs to items[i].
                final String html = "<!DOCTYPE html>\n" +
                            "<meta charset=\"utf-8\">\n" +
                            "<body>\n" +
                            "<script src=\"d3.v3.min.js\"></script>\n" +
                            "<script>\n" +
                            "   var bubble = d3.layout.pack()" +
                            "       .sort(null)" +
                            "       .size([" + Math.min(width, height) + ", " + Math.min(width, height) + "])" +
                            "       .padding(" + itemsMargin + ");\n" +
                            "   var data = bubble" +
                            "       .nodes({\"children\": " + data.toString() + "})" +
                            "       .filter(function(d) { return !d.children; });\n" +
                            "   var items = [];\n" +
                            "   for (var i = 0; i < data.length; i++) {" +
                            "       items.push({" +
                            "           x: data[i].x," +
                            "           y: data[i].y," +
                            "           r: data[i].r" +
                            "       });" +
                            "   }\n" +
                            (Build.VERSION.SDK_INT >= 11 ?
                                    "   android.onData(JSON.stringify(items));\n" :
                                    "   console.log(JSON.stringify(items));\n"
                            ) +
                            "</script>\n" +
                            "</body>";

                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The base URL lets the relative script path load d3 from the app's html
                        // assets.
                        mWebView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null);
                    }
                });

                // Without an answer from the page (no JavaScript, a script error) the worker gives
                // up, so the charts queued behind this one are still laid out.
                if (!latch.await(JS_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                    throw new TimeoutException("No layout from d3");

                drawItems = new Item[items.length];
                JSONArray json = new JSONArray(wrapper.object);
                for (int index = 0; index < json.length(); index++) {
                    JSONObject body = (JSONObject) json.get(index);
                    Item item = new Item();
                    // Each result keeps a link to the adapter's own item, never to an earlier
                    // result.
                    item.mItem = items[index].mItem != null ? items[index].mItem : items[index];
                    item.mX = body.getDouble("x");
                    item.mY = body.getDouble("y");
                    item.mR = body.getDouble("r");
                    drawItems[index] = item;
                }

                adjustItems(drawItems, width, height);
            } catch (Exception e) {
                DalreTra.reportException(e);
                mJsCallbacks.remove(callback);
                drawItems = null;
            }
        }
        return drawItems;
    }

    private void layoutItems(final int width, final int height) {
        // Needs a non-zero size, items and an adapter; otherwise the chart is cleared.
        if (width != 0 && height != 0 && mItems != null && mAdapter != null) {
            if (mItems.length == 1) {
                mDrawItems = getSingleDrawItem(mItems, width, height);
                layoutCurrentItems();
            } else {
                // The values are captured now so the background computation does not read fields
                // that the main thread may change.
                final Adapter adapter = mAdapter;
                final Item[] items = mItems;
                final int itemMargin = mItemsMargin;
                // getDrawItems blocks, so it runs on the worker while the page loads on the main
                // thread.
                getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final Item[] drawItems = getDrawItems(items, width, height, itemMargin);
                        DalreTra.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The result is applied only if the adapter is unchanged and
                                // either the items are unchanged or nothing is drawn yet while
                                // there are items. This keeps an old computation from
                                // overwriting a newer one or an emptied chart.
                                if (mAdapter == adapter && (mItems == items || mDrawItems == null && mItems != null)) {
                                    mDrawItems = drawItems;
                                    layoutCurrentItems();
                                }
                            }
                        });
                    }
                });
            }
        } else {
            mDrawItems = null;
            layoutCurrentItems();
        }
    }

    /**
     * Integer division: for 301x200 the circle is centered at (150,100) with radius 100.
     */
    private Item[] getSingleDrawItem(Item[] items, int width, int height) {
        Item item = new Item();
        item.mItem = items[0].mItem != null ? items[0].mItem : items[0];
        item.mX = width / 2;
        item.mY = height / 2;
        item.mR = Math.min(width, height) / 2;
        return new Item[] { item };
    }

    /**
     * Rotates the packed circles about the origin and scales them to fill the view. 90 angles are
     * tried, each in two orientations, so rotations of 0 to 179 degrees are covered. The box's
     * height-to-width ratio is compared with the view's ratio, and a box more elongated than the
     * view is penalized by aspect²/score, so the best score equals the view's aspect ratio
     * exactly.
     */
    private void adjustItems(Item[] items, int width, int height) {
        double bestAngle = 0, bestScore = 0;
        double aspect = (double)height / width;
        for (int alfa = 0; alfa < 90; alfa++) {
            double radians = Math.toRadians(alfa);

            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (Item item : items) {
                double rotateX = item.mX * Math.cos(radians) - item.mY * Math.sin(radians);
                double rotateY = item.mX * Math.sin(radians) + item.mY * Math.cos(radians);
                minX = Math.min(minX, rotateX - item.mR);
                maxX = Math.max(maxX, rotateX + item.mR);
                minY = Math.min(minY, rotateY - item.mR);
                maxY = Math.max(maxY, rotateY + item.mR);
            }
            // For a 200x100 view, with aspect 0.5, a box 80 wide and 40 tall scores 0.5, the best
            // possible.
            double score = (maxY - minY) / (maxX - minX);
            if (score > aspect) {
                score = aspect * aspect / score;
            }
            if (bestScore < score) {
                bestScore = score;
                bestAngle = radians;
            }

            // Width over height is the same box turned a quarter, so a winner here is recorded as
            // the angle plus 90 degrees.
            score = (maxX - minX) / (maxY - minY);
            if (score > aspect) {
                score = aspect * aspect / score;
            }
            if (bestScore < score) {
                bestScore = score;
                bestAngle = radians + Math.PI / 2;
            }
        }

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Item item : items) {
            double rotateX = item.mX * Math.cos(bestAngle) - item.mY * Math.sin(bestAngle);
            double rotateY = item.mX * Math.sin(bestAngle) + item.mY * Math.cos(bestAngle);
            minX = Math.min(minX, rotateX - item.mR);
            maxX = Math.max(maxX, rotateX + item.mR);
            minY = Math.min(minY, rotateY - item.mR);
            maxY = Math.max(maxY, rotateY + item.mR);
            // The rotation is applied in place while the final box is measured.
            item.mX = rotateX;
            item.mY = rotateY;
        }
        // A box relatively taller than the view is fitted to the height, any other to the width;
        // the 80x40 box in a 200x100 view is scaled by 2.5.
        double score = (maxY - minY) / (maxX - minX);
        if (score > aspect) {
            score = height / (maxY - minY);
        } else {
            score = width / (maxX - minX);
        }
        for (Item item : items) {
            // Moves the box center to the view center after scaling.
            item.mX = (item.mX - (minX + maxX) / 2) * score + width / 2.0;
            item.mY = (item.mY - (minY + maxY) / 2) * score + height / 2.0;
            item.mR = item.mR * score;
        }
    }

    /**
     * Supplies the items, then creates and binds one holder per drawn item; the item passed to
     * onBindViewHolder is the adapter's own item, never a positioned copy.
     */
    public interface Adapter {
        Item[] getItems(BubbleChart bubbleChart);
        BubbleChart.ViewHolder onCreateViewHolder(BubbleChart bubbleChart, int type);
        void onBindViewHolder(BubbleChart bubbleChart, BubbleChart.ViewHolder holder, int position, Item item);
    }

    public static abstract class ViewHolder extends ru.dalretra.android.holders.ViewHolder {
        /**
         * Set only when the chart creates the holder; it keys both holder pools.
         */
        private int mViewType;
    }

    public static class Item {
        /**
         * Set only on positioned copies, pointing back to the adapter's item.
         */
        private Item mItem;
        private double mX;
        private double mY;
        private double mR;
        public int viewType;
        public String id;
        public double value;
    }

    private class JsInterface {
        @JavascriptInterface
        public void onData(String json) {
            // Hands each answer to the oldest waiting request; an answer with no request waiting
            // is dropped.
            if (mJsCallbacks.size() > 0) {
                mJsCallbacks.remove(0).onNext(json);
            }
        }
    }

    private final JsInterface mJsInterface = new JsInterface();
    /**
     * Synchronized because the worker adds callbacks while the bridge and the error path remove
     * them.
     */
    private final List<Processor<String>> mJsCallbacks = Collections.synchronizedList(new ArrayList<Processor<String>>());
}
