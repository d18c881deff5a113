package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import de.greenrobot.event.EventBusException;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.activities.ToolbarActivity;
import ru.dalretra.android.adapters.TimelineAdapter;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.TransactionFilter;

/**
 * The transactions page: the timeline list, optionally filtered, with buttons back to today and
 * the add and filter items of the toolbar.
 */
public class TimelineFragment extends ZenFragment implements TimelineAdapter.NavigationButtonManager, TransactionFilter.Filterable {
    /**
     * Options of the filter screen opened from here: every criterion, without grouping.
     */
    private static final int FILTER_OPTIONS = FilterFragment.OPTION_DATE | FilterFragment.OPTION_TYPE | FilterFragment.OPTION_ACCOUNT
            | FilterFragment.OPTION_TAG | FilterFragment.OPTION_TYPE_ANY | FilterFragment.OPTION_DISABLE_GROUP_PERIOD
            | FilterFragment.OPTION_PAYEE | FilterFragment.OPTION_DISABLE_GROUP_BY;

    /**
     * Compared by identity: asks the next shown timeline to reload around now and go to its first
     * row.
     */
    public static final Date SCROLL_DATE_TOP = new Date(0);
    /**
     * Date the next shown timeline scrolls to; null keeps the position.
     */
    public static Date scrollDate;

    private TimelineAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private View mTopButton;
    private View mBottomButton;
    private boolean mShouldReloadData = true;
    private boolean mLoading;
    private String mOpenerTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new TimelineAdapter(null, this);
        mAdapter.setFilterDelegate(this);
        try {
            // Delivers a filter event posted sticky before this page existed.
            DalreTra.getEventBus().registerSticky(this);
        } catch (EventBusException e) {
            // already registered
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timeline_fragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(inflater.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter.setActivity((MainActivity) getLastActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The first visible day becomes the anchor of the next reload.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !mAdapter.isFiltered()) {
                    mAdapter.setLastDateByItemPosition(mLayoutManager.findFirstVisibleItemPosition());
                }
            }
        });

        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return mAdapter.getSwipeEnabled(viewHolder) ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                mAdapter.onSwiped(viewHolder);
            }
        }).attachToRecyclerView(mRecyclerView);

        // Both buttons lead back to today.
        View.OnClickListener todayListener = v -> {
            scrollDate = new Date();
            mAdapter.setLastTopDate(scrollDate);
            reloadData();
        };
        mTopButton = view.findViewById(R.id.top_button);
        mTopButton.setOnClickListener(todayListener);
        mBottomButton = view.findViewById(R.id.bottom_button);
        mBottomButton.setOnClickListener(todayListener);

        if (!DalreTra.getSettings().getBoolean(MainActivity.SHOW_HINT_SWIPE, false)) {
            DalreTra.getEventBus().postSticky(new SwipeHintEvent());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRecyclerView = null;
        mLayoutManager = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DalreTra.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scrollDate != null) {
            mAdapter.setLastTopDate(scrollDate == SCROLL_DATE_TOP ? null : scrollDate);
            mShouldReloadData = true;
        }
        if (mShouldReloadData) {
            reloadData();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.timeline_fragment;
    }

    @Override
    public String getScreenName() {
        return "Операции";
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);
        setTitle(null);
        if (menu.size() == 0) {
            inflater.inflate(R.menu.timeline, menu);
        }
        FilterListFragment.attach(this, TransactionFilter.SOURCE_TIMELINE, menu.findItem(R.id.filter_item));
        // A toolbar item has no long click of its own: the "+" view gets one once the toolbar has made it.
        final View toolbar = ((ToolbarActivity) getLastActivity()).getToolbar();
        toolbar.post(() -> {
            View plus = toolbar.findViewById(R.id.plus_item);
            if (plus != null) {
                plus.setOnLongClickListener(v -> isFabModeLongClick() && addOperation());
            }
        });
    }

    /** The settings' "+" mode: the operation form opens on a long press of "+" instead of a tap. */
    private static boolean isFabModeLongClick() {
        return DalreTra.getSettings().getBoolean("FAB_MODE_LONG_CLICK", false);
    }

    private boolean addOperation() {
        EditTransactionFragment.EditEvent event = new EditTransactionFragment.EditEvent();
        event.type = MoneyObject.Direction.outcome;
        getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(), event), EditActivity.REQUEST_CODE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.plus_item) {
            // In the long-press mode a tap doesn't open the form.
            return isFabModeLongClick() || addOperation();
        } else if (item.getItemId() == R.id.filter_item) {
            showFilterFragment(mAdapter.getFilter(), FILTER_OPTIONS, this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with a filter applied in FilterFragment or picked from the saved filters, with a
     * card's filter (overdue or imported rows), and with null by the cancel button of the filtered
     * list. A filter of the filter screen or the saved ones is kept among the saved ones; a card's
     * filter is not, since a saved filter keeps neither the overdue flag nor the ids.
     */
    @Override
    public void setFilter(TransactionFilter filter) {
        closeFilterFragment();
        if (filter != null && !filter.expired && (filter.ids == null || filter.ids.isEmpty())) {
            filter.source = TransactionFilter.SOURCE_TIMELINE;
            filter.save();
            FilterListFragment.showOnFilterSaveText(getLastActivity(), TransactionFilter.SOURCE_TIMELINE);
        }
        applyFilter(filter);
    }

    @Override
    public void scrollToStart() {
        scrollDate = SCROLL_DATE_TOP;
        mAdapter.setLastTopDate(null);
        reloadData();
    }

    /**
     * Back first drops a filter; a filter opened from another screen returns there.
     */
    @Override
    public boolean onBackPressed() {
        if (mAdapter.isFiltered()) {
            String openerTag = mOpenerTag;
            applyFilter(null);
            if (AccountListFragment.TAG.equals(openerTag)) {
                ((MainActivity) getLastActivity()).selectMenuItem(AccountListFragment.class, null);
            } else if (DashboardFragment.TAG.equals(openerTag)) {
                ((MainActivity) getLastActivity()).selectMenuItem(DashboardFragment.class, null);
            }
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void showNavigationButtonOnTop() {
        mTopButton.setVisibility(View.VISIBLE);
        mBottomButton.setVisibility(View.GONE);
    }

    @Override
    public void showNavigationButtonOnBottom() {
        mTopButton.setVisibility(View.GONE);
        mBottomButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideButtons() {
        mTopButton.setVisibility(View.GONE);
        mBottomButton.setVisibility(View.GONE);
    }

    public void onEventMainThread(Event event) {
        DalreTra.getEventBus().removeStickyEvent(event);
        applyFilter(event.filter);
        mOpenerTag = event.tag;
    }

    public void onEventMainThread(ObjectTable.SaveEvent event) {
        if (event.hasObjects()) {
            mShouldReloadData = true;
            if (isActive()) {
                reloadData();
            }
        }
    }

    private void applyFilter(TransactionFilter filter) {
        mOpenerTag = null;
        mAdapter.setFilter(filter);
        mAdapter.setLastTopDate(null);
        scrollDate = SCROLL_DATE_TOP;
        // A filtered list has no way back to today.
        if (mTopButton != null) {
            hideButtons();
        }
        reloadData();
    }

    /**
     * Reloads once the list exists and then scrolls to scrollDate, or else to the day the list was
     * left on. A request during a load runs after it, since the adapter keeps the filter a load
     * started with.
     */
    private void reloadData() {
        if (mRecyclerView == null || mLoading) {
            mShouldReloadData = true;
            return;
        }
        mShouldReloadData = false;
        mLoading = true;
        mAdapter.reloadData(() -> {
            mLoading = false;
            if (mShouldReloadData) {
                reloadData();
                return;
            }
            Date date = scrollDate != null ? scrollDate : mAdapter.getLastTopDate();
            scrollDate = null;
            if (mLayoutManager != null && date != null) {
                mLayoutManager.scrollToPositionWithOffset(date == SCROLL_DATE_TOP ? 0 : mAdapter.getPositionOfFirstItemWithDate(date), 0);
            }
        });
    }

    public static class Event extends ZenFragment.Event {
        public TransactionFilter filter;
        /**
         * TAG of the screen that opened the filtered list.
         */
        public String tag;
    }

    /**
     * Asks the main activity to show the swipe hint; posted sticky until the hint is closed once.
     */
    public static class SwipeHintEvent {
    }
}
