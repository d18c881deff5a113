/*
 * Turns a toolbar action view into a press-and-hold menu of recently used saved transaction
 * filters. attach wires the action view's touches to a new instance, and a 200 ms hold calls
 * onLongClick. That loads up to seven filters and either drives the fragment lifecycle by hand or
 * adds the fragment to the modal frame. While the finger is held, moving highlights the row under
 * it and lifting on that row applies its filter. Taps on rows or the dim layer, back presses and
 * deleting the last row all close through onItemClick, which fades everything out and tears it
 * down. Touch handlers and animation callbacks share mLongClick, mAnimating and mPosition, and
 * reset() restores them before each close.
 */
package ru.dalretra.android.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Set;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.ProcessorStoppable;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.widget.LinearLayout;
import ru.dalretra.android.widget.TextView;

public class FilterListFragment extends ZenFragment {
    /**
     * Length in ms of the closing fade and the row-delete animation; the opening fade uses its own
     * 200 ms.
     */
    private static final long ANIMATION_DURATION = 250;
    private static final Interpolator ANIMATION_INTERPOLATOR = new DecelerateInterpolator();
    private static final String SAVE_MESSAGE_KEY = "filterSaveMessageKey";
    /**
     * How many tag or account names a generated title spells out before the remaining count is
     * appended as " + n".
     */
    private static final int MAX_TITLE_COUNT = 1;

    /**
     * True while the menu is opening or closing, and ACTION_MOVE changes no highlight while it is
     * set; it is cleared only when the opening fade ends, and reset() sets it again.
     */
    private boolean mAnimating;
    /**
     * True from the moment the hold is recognised until the menu closes; it decides whether
     * touches on the action view drive the menu and are consumed.
     */
    private boolean mLongClick;
    private View mFilterItemView;
    private LinearLayout mListView;
    private View mInfoView;
    private LinearLayout mShadowView;
    private Integer mSource;
    /**
     * Child index of the highlighted row, or -1 when no row is highlighted.
     */
    private int mPosition;
    /**
     * Position of the action view as returned by ZenUtils.convertPoint at the last ACTION_DOWN;
     * convertPoint adds it instead of measuring the action view again.
     */
    private int[] mFilterItemViewOrigin;
    private Runnable mLongClickCallback;
    private View mOverlayView;
    /**
     * Fragment owning the menu item; it receives the chosen filter through Filterable.setFilter
     * and hosts the back-press listener while the menu is open.
     */
    private ZenFragment mDelegate;
    private ArrayList<TransactionFilter> mFilters;

    /**
     * Shows the hint at most once per source: the flag key is SAVE_MESSAGE_KEY plus the source
     * (timeline when null), and it is set to false before the 10 s snackbar appears, e.g. source 2
     * uses key "filterSaveMessageKey2".
     */
    public static void showOnFilterSaveText(ZenActivity activity, Integer source) {
        if (source == null)
            source = TransactionFilter.SOURCE_TIMELINE;

        if (DalreTra.getSettings().getBoolean(SAVE_MESSAGE_KEY + source, true)) {
            DalreTra.getSettings().edit().putBoolean(SAVE_MESSAGE_KEY + source, false).apply();
            activity.showSnackbar(10000, ZenUtils.getString(R.string.filter_saveMessage), null, null);
        }
    }

    /**
     * A listener fragment is created only when the item has an action view, and it is not added
     * anywhere yet; it just holds the owner, activity, source and view until a long press. The
     * touch listener returns onTouch's result, so a gesture that opened the menu is consumed,
     * while ordinary taps reach the click listener, which forwards to the owner's
     * onOptionsItemSelected.
     */
    public static <T extends ZenFragment & TransactionFilter.Filterable> void attach(final T fragment, Integer source, final MenuItem item) {
        final View view = item != null ? MenuItemCompat.getActionView(item) : null;

        if (view != null) {
            final FilterListFragment listener = new FilterListFragment();
            listener.mDelegate = fragment;
            listener.mActivity = fragment.getLastActivity();
            listener.mSource = source;
            listener.mFilterItemView = view;

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return listener.onTouch(v, event);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onOptionsItemSelected(item);
                }
            });
        }
    }

    /**
     * Starts in self-managed mode, and reset() leaves mAnimating true so the first onStart plays
     * the opening animation.
     */
    public FilterListFragment() {
        mInvalidateMenuOnStart = false;
        mSelfManagedCycle = true;

        reset();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mShadowView == null) {
            mShadowView = (LinearLayout) inflater.inflate(R.layout.filter_list_fragment, container, false);
            mShadowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(-1);
                }
            });
            mInfoView = mShadowView.findViewById(R.id.info_label);
            mListView = (LinearLayout) mShadowView.findViewById(R.id.list_view);
            mListView.setAdapter(mListAdapter);
        } else {
            mShadowView.setVisibility(View.VISIBLE);
            mListView.reloadData();
        }

        if (mListAdapter.getCount() > 0) {
            mShadowView.setGravity(Gravity.TOP);
            mInfoView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mShadowView.setGravity(Gravity.CENTER);
            mInfoView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        // The point starts at 0,0, so after conversion it holds the action view's top-left corner
        // in container coordinates. The overlay copy of the button is placed there, sized like the
        // original.
        int[] point = new int[2];
        convertPoint(point, mFilterItemView, container);

        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(mFilterItemView.getWidth(), mFilterItemView.getHeight());
        viewParams.topMargin = point[1];
        viewParams.leftMargin = point[0];

        // The overlay is inflated once, but its layout params are replaced on every open so it
        // follows the action view's current position and size.
        if (mOverlayView == null)
            mOverlayView = inflater.inflate(R.layout.filter_menu_item, container, false);
        mOverlayView.setLayoutParams(viewParams);
        mOverlayView.setVisibility(View.VISIBLE);

        return mShadowView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mAnimating) {
            ((MainActivity) getLastActivity()).getContentView().addView(mOverlayView);

            Animation animationT = new AlphaAnimation(0, 1);
            animationT.setDuration(200);
            animationT.setInterpolator(ANIMATION_INTERPOLATOR);
            animationT.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAnimating = false;

                    if (mSelfManagedCycle)
                        onResume();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mShadowView.startAnimation(animationT);

            Animation translateT = new TranslateAnimation(0, 0, -ZenUtils.applyDimension(16), 0);
            translateT.setInterpolator(animationT.getInterpolator());
            translateT.setDuration(animationT.getDuration());
            mListView.startAnimation(translateT);

            // The listener clears itself first, so it handles only one back press. It closes the
            // menu and consumes the press only while the hold menu is open; otherwise it returns
            // false and normal back handling goes on.
            mDelegate.setOnBackPressedListener(new ProcessorStoppable<ZenFragment>() {
                @Override
                public boolean onNext(ZenFragment fragment) {
                    boolean result = false;

                    fragment.setOnBackPressedListener(null);

                    if (mLongClick) {
                        onItemClick(-1);
                        result = true;
                    }

                    return result;
                }
            });
        }
    }

    @Override
    public String getScreenName() {
        return "Список фильтров";
    }

    @Override
    public boolean shouldDisableMenu() {
        return true;
    }

    /**
     * ACTION_DOWN schedules the long-press runnable unless one is pending or the menu is already
     * open. The runnable checks it is still the current callback, so a run cancelled by checkTouch
     * or reset() does nothing. When onLongClick accepts, the runnable feeds the action view an
     * ACTION_CANCEL, which clears its pressed state so release does not also count as a click.
     */
    private boolean onTouch(final View view, final MotionEvent event) {
        boolean isConsumed = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The origin is refreshed only while the view is attached; otherwise the previous
                // snapshot is kept.
                if (view.getParent() != null)
                    mFilterItemViewOrigin = ZenUtils.convertPoint(null, view, null);

                if (mLongClickCallback == null && !mLongClick) {
                    mLongClickCallback = new Runnable() {
                        @Override
                        public void run() {
                            if (mLongClickCallback == this) {
                                mLongClickCallback = null;

                                if (onLongClick(mFilterItemView)) {
                                    event.setAction(MotionEvent.ACTION_CANCEL);
                                    view.onTouchEvent(event);
                                }
                            }
                        }
                    };
                    DalreTra.getMainThreadHandler().postDelayed(mLongClickCallback, 200);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing over the open menu applies a filter only when the finger lifts on the
                // same row the last move highlighted; otherwise the highlight index is dropped.
                // Returning true keeps the click listener from firing.
                if (mLongClick) {
                    isConsumed = true;

                    if (mPosition != -1) {
                        int position = getItemPosition(event);

                        if (mPosition == position)
                            onItemClick(position);
                        else
                            mPosition = -1;
                    }
                } else {
                    // Passing null makes checkTouch use -1 coordinates, which always fall outside
                    // the view, so a release before 200 ms cancels the pending long press and the
                    // tap stays a plain click.
                    checkTouch(null);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLongClick) {
                    isConsumed = true;

                    // Highlighting waits until the opening fade ends; after that the selected
                    // state moves from the old row's title to the new one only when the row under
                    // the finger changes.
                    if (!mAnimating) {
                        int position = getItemPosition(event);

                        if (mPosition != position) {
                            if (mPosition != -1) {
                                getItem(mPosition).titleLabel.setSelected(false);
                            }

                            mPosition = position;

                            if (mPosition != -1) {
                                getItem(mPosition).titleLabel.setSelected(true);
                            }
                        }
                    }
                } else {
                    // Before the hold is recognised, dragging off the action view cancels the
                    // pending long press.
                    checkTouch(event);
                }
                break;
        }

        return isConsumed;
    }

    /**
     * Cancels the pending long press and clears mLongClick when the point lies outside 0..width by
     * 0..height of the action view; a point inside leaves it scheduled.
     */
    private void checkTouch(MotionEvent event) {
        if (mLongClickCallback != null) {
            float x = event != null ? event.getX() : -1;
            float y = event != null ? event.getY() : -1;

            if (x < 0 || x > mFilterItemView.getWidth() || y < 0 || y > mFilterItemView.getHeight()) {
                DalreTra.getMainThreadHandler().removeCallbacks(mLongClickCallback);

                mLongClickCallback = null;
                mLongClick = false;
            }
        }
    }

    /**
     * For an unpaid profile it returns false, so the action view gets no cancel and the normal
     * click still happens. A repeat while open is just consumed. Otherwise it marks the menu open
     * and animating and loads the filters first, because the adapter's count decides the layout
     * onCreateView builds.
     */
    private boolean onLongClick(View v) {
        boolean isConsumed = false;

        if (!Profile.isPaid()) {
        } else if (mLongClick) {
            isConsumed = true;
        } else {
            mLongClick = true;
            mAnimating = true;
            mFilters = getFilters();

            // Calls the lifecycle methods in the order a FragmentManager would: attach, create,
            // create view, add the view to the content view, activity created, state restored,
            // start. onStart then adds the overlay and fades in, and onResume follows when the
            // fade ends.
            if (mSelfManagedCycle) {
                onAttach(getLastActivity());
                onCreate(null);

                ViewGroup container = ((MainActivity) getLastActivity()).getContentView();
                View view = onCreateView(getLastActivity().getLayoutInflater(), container, null);

                onViewCreated(view, null);
                container.addView(view);
                onActivityCreated(null);
                onViewStateRestored(null);
                onStart();
            } else {
                // Otherwise the fragment manager adds the fragment to the modal frame and runs the
                // lifecycle itself.
                getLastActivity().getSupportFragmentManager().beginTransaction().add(R.id.modal_frame, this).commit();
            }

            isConsumed = true;
        }

        return isConsumed;
    }

    /**
     * Position -1 closes without choosing a filter. reset() runs first so later touches do nothing
     * and the back listener goes away. Self-managed mode pauses at once, then the dim layer fades
     * out over 250 ms.
     */
    private void onItemClick(final int position) {
        reset();

        if (mSelfManagedCycle)
            onPause();

        Animation animationT = new AlphaAnimation(1, 0);
        animationT.setDuration(ANIMATION_DURATION);
        animationT.setInterpolator(ANIMATION_INTERPOLATOR);
        animationT.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of the fade both views are hidden at once. Removal is posted so the
                // view tree is not changed from inside the animation callback, and teardown
                // mirrors opening: stop, remove the views, destroy view, destroy, detach.
                final ViewGroup parent = (ViewGroup) mOverlayView.getParent();

                mOverlayView.setVisibility(View.GONE);
                mShadowView.setVisibility(View.GONE);

                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSelfManagedCycle)
                            onStop();

                        parent.removeView(mOverlayView);

                        if (mSelfManagedCycle) {
                            parent.removeView(mShadowView);
                            onDestroyView();
                            onDestroy();
                            onDetach();
                        } else {
                            getFragmentManager().beginTransaction().remove(FilterListFragment.this).commit();
                        }
                    }
                });

                // The chosen filter is saved before the owner receives it through setFilter.
                if (position != -1) {
                    TransactionFilter filter = mFilters.get(position);
                    TransactionFilter.Filterable delegate = (TransactionFilter.Filterable) mDelegate;

                    filter.save();

                    if (delegate != null)
                        delegate.setFilter(filter);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mShadowView.startAnimation(animationT);
    }

    /**
     * Puts the gesture state back to closed. mAnimating is set true so moves during a closing fade
     * or before the next opening fade highlight nothing.
     */
    private void reset() {
        mAnimating = true;
        mLongClick = false;
        mLongClickCallback = null;
        mPosition = -1;

        if (mDelegate != null)
            mDelegate.setOnBackPressedListener(null);
    }

    /**
     * Builds rows straight from mFilters; rows are found later through the fragment's
     * getItem(int), which reads each row's holder tag, not through this adapter's getItem.
     */
    private BaseAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mFilters != null ? mFilters.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TransactionFilter filter = mFilters.get(position);
            final FilterViewHolder holder = ViewHolder.getViewHolder(FilterViewHolder.class, convertView, parent);

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The filter is deleted at once; if it is the only row left, the menu closes.
                    // Otherwise the row fades while the rows below it slide up by its height.
                    filter.delete();

                    if (mListView.getChildCount() == 1) {
                        onItemClick(-1);
                    } else {
                        final int h = holder.view.getHeight();
                        final int p = mListView.indexOfChild(holder.view);
                        Animation animationT = new AlphaAnimation(1, 0) {
                            private float mTime;

                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                super.applyTransformation(interpolatedTime, t);

                                // mTime holds the fraction already applied, and dy is truncated,
                                // so mTime advances only when a whole pixel moved and small steps
                                // add up. For example, with h=120, t=0.004 gives dy=0 and keeps
                                // mTime at 0; t=0.01 gives dy=1 and sets mTime to 0.01.
                                int dy = (int) ((interpolatedTime - mTime) * h);

                                if (dy > 0) {
                                    for (int i = p + 1; i < mListView.getChildCount(); i++) {
                                        View view = mListView.getChildAt(i);

                                        view.layout(view.getLeft(), view.getTop() - dy, view.getRight(), view.getBottom() - dy);
                                    }

                                    mTime = interpolatedTime;
                                }
                            }
                        };
                        animationT.setDuration(ANIMATION_DURATION);
                        animationT.setInterpolator(ANIMATION_INTERPOLATOR);
                        animationT.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The faded row is hidden at once and removed in a posted
                                // runnable, outside the animation callback.
                                holder.view.setVisibility(View.GONE);
                                mListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListView.removeView(holder.view);
                                    }
                                });
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        holder.view.startAnimation(animationT);
                    }
                }
            });

            // An untitled filter gets a generated title. The parts are included tags, excluded
            // tags prefixed "-", payees, excluded payees prefixed "-", accounts and then the
            // direction, joined by ", ". The "any" label appears only when nothing else was added.
            // For example, tags Food and Cafe on an outcome filter give "Food + 1" followed by the
            // outcome label.
            String title = filter.title;

            if (title == null || title.length() == 0) {
                title = "";

                for (int i = 1; i <= 4; i++) {
                    String titles = "";

                    switch (i) {
                        case 1:
                            titles = getTagTitles(filter.tags);
                            break;
                        case 2:
                            titles = getTagTitles(filter.excludeTags);
                            if (titles.length() > 0)
                                titles = "-" + titles;
                            break;
                        case 3:
                            titles = ZenUtils.join(", ", filter.getPayeesTitles());
                            break;
                        case 4:
                            titles = ZenUtils.join(", ", filter.excludedPayees);
                            if (titles.length() > 0)
                                titles = "-" + titles;
                            break;
                    }

                    if (titles.length() > 0)
                        title += (title.length() > 0 ? ", " : "") + titles;
                }

                String titles = getAccountTitles(filter.accounts);

                if (titles.length() > 0)
                    title += (title.length() > 0 ? ", " : "") + titles;

                titles = "";

                if (filter.type == MoneyObject.Direction.income)
                    titles = ZenUtils.getString(R.string.filter_income);
                else if (filter.type == MoneyObject.Direction.outcome)
                    titles = ZenUtils.getString(R.string.filter_outcome);
                else if (filter.type == MoneyObject.Direction.transfer)
                    titles = ZenUtils.getString(R.string.filter_transfer);
                else if (title.length() == 0)
                    titles = ZenUtils.getString(R.string.filter_any);

                if (titles.length() > 0)
                    title += (title.length() > 0 ? ", " : "") + titles;
            }

            holder.titleLabel.setText(title);
            // Keeps the highlight on the right row after reloadData rebuilds the list.
            holder.titleLabel.setSelected(mPosition == position);
            holder.titleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(position);
                }
            });

            // Only newly inflated rows get a touch delegate: after layout, the parent lets the
            // title's tap area cover the full row height while keeping its horizontal range. It is
            // posted because the hit rect and parent height exist only after layout.
            if (convertView == null) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect rect = new Rect();
                        ViewGroup parent = (ViewGroup) holder.titleLabel.getParent();

                        holder.titleLabel.getHitRect(rect);
                        rect.top = 0;
                        rect.bottom = parent.getHeight();

                        parent.setTouchDelegate(new TouchDelegate(rect, holder.titleLabel));
                    }
                });
            }

            return holder.view;
        }
    };

    /**
     * Holds the title and delete views of one filter_preset_list_item row; getItem(int) reads it
     * back from the row's tag keyed by R.string.view_holder.
     */
    public static class FilterViewHolder extends ViewHolder {
        public TextView titleLabel;
        public View deleteButton;

        @Override
        protected int getLayout() {
            return R.layout.filter_preset_list_item;
        }

        @Override
        protected void fillFields() {
            titleLabel = (TextView) view.findViewById(R.id.title_label);
            deleteButton = view.findViewById(R.id.delete_button);
        }
    }

    /**
     * Maps a child index of mListView to that row's holder.
     */
    private FilterViewHolder getItem(int position) {
        return (FilterViewHolder) mListView.getChildAt(position).getTag(R.string.view_holder);
    }

    /**
     * Queries at most seven filters, most recent lastUsed first, limited to mSource when it is
     * set. For a set source with results, a background statement deletes every other filter of
     * that source, keeping only the ones listed. It returns null instead of an empty list, which
     * the adapter counts as zero rows.
     */
    private ArrayList<TransactionFilter> getFilters() {
        String selection = mSource != null ? "source = ?" : null;
        String[] selectionArgs = mSource != null ? new String[]{mSource.toString()} : null;
        ArrayList<TransactionFilter> filters = TransactionFilter.search(TransactionFilter.class, false, selection, selectionArgs, null, null, "lastUsed DESC", "7");

        if (mSource != null && filters != null && filters.size() > 0) {
            String fIds = "";

            for (TransactionFilter filter : filters) {
                fIds += (fIds.length() > 0 ? "," : "") + "'" + filter.id + "'";
            }

            final String fIds1 = fIds;

            DalreTra.runInBackground(new Runnable() {
                @Override
                public void run() {
                    String s = "DELETE FROM transaction_filter WHERE source = " + mSource.toString() + " AND NOT id IN (" + fIds1 + ")";
                    WorkWithDataBase.getDb().execSQL(s, new String[]{});
                }
            });
        }

        return filters != null && filters.size() > 0 ? filters : null;
    }

    /**
     * The touch is in action-view coordinates and is converted to list coordinates. The row is
     * picked assuming equal row heights, e.g. y=130 with 4 rows in a 400-high list gives 130*4/400
     * = 1. The touch counts only if x falls inside that row's title width, so a finger over the
     * delete button selects nothing.
     */
    private int getItemPosition(MotionEvent event) {
        int position = -1;

        if (mLongClick) {
            int[] point = new int[]{Math.round(event.getX()), Math.round(event.getY())};

            convertPoint(point, mFilterItemView, mListView);

            if (point[0] >= 0 && point[0] < mListView.getWidth() && point[1] >= 0 && point[1] < mListView.getHeight()) {
                int i = point[1] * mListView.getChildCount() / mListView.getHeight();

                if (i < mListView.getChildCount()) {
                    FilterViewHolder holder = getItem(i);

                    convertPoint(point, mListView, holder.titleLabel);

                    if (point[0] >= 0 && point[0] < holder.titleLabel.getWidth())
                        position = i;
                }
            }
        }

        return position;
    }

    /**
     * For the action view, the ACTION_DOWN origin is added to the point and null is passed as the
     * source, so its position comes from that snapshot rather than its current layout.
     */
    private void convertPoint(int[] point, View from, View to) {
        if (from == mFilterItemView) {
            point[0] += mFilterItemViewOrigin[0];
            point[1] += mFilterItemViewOrigin[1];
            from = null;
        }

        ZenUtils.convertPoint(point, from, to);
    }

    /**
     * Counts the ids that resolve to a name: the fixed id in the comparison below gets the
     * tag_noCategory label, other ids go through Profile.getTag, and unknown ids are skipped and
     * not counted. The first MAX_TITLE_COUNT names are shown and the rest as a count, e.g. three
     * known tags give "A + 2". A null or empty set gives "".
     */
    private String getTagTitles(Set<String> ids) {
        String titles = "";

        if (ids != null && ids.size() > 0) {
            int i = 0;

            for (String id : ids) {
                if (id != null && id.equals("00000000-0000-0000-0000-000000000000")) {
                    if (i < MAX_TITLE_COUNT)
                        titles += (titles.length() > 0 ? ", " : "") + ZenUtils.getString(R.string.tag_noCategory);

                    i++;
                } else {
                    Tag tag = Profile.getTag(id);

                    if (tag != null) {
                        if (i < MAX_TITLE_COUNT)
                            titles += (titles.length() > 0 ? ", " : "") + tag.title;

                        i++;
                    }
                }
            }

            if (i > MAX_TITLE_COUNT)
                titles += " + " + (i - MAX_TITLE_COUNT);
        }

        return titles;
    }

    /**
     * Same scheme for accounts: ids resolved through Profile.getAccount, unknown ones skipped,
     * e.g. two known accounts give "Cash + 1".
     */
    private String getAccountTitles(Set<String> ids) {
        String titles = "";

        if (ids != null && ids.size() > 0) {
            int i = 0;

            for (String id : ids) {
                Account account = Profile.getAccount(id);

                if (account != null) {
                    if (i < MAX_TITLE_COUNT)
                        titles += (titles.length() > 0 ? ", " : "") + account.getTitle();

                    i++;
                }
            }

            if (i > MAX_TITLE_COUNT)
                titles += " + " + (i - MAX_TITLE_COUNT);
        }

        return titles;
    }
}
