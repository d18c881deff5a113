/*
 * Shows the operations matching one fixed filter in a TimelineAdapter list, under a toolbar titled
 * with the given text. The filter and title come in through the constructor. The adapter is
 * created once in onCreate and reloads on every view creation and on every save event that carries
 * objects. The event-bus registration lasts from onCreate to onDestroy, so events are also handled
 * while the view is destroyed.
 */
package ru.dalretra.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBusException;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.adapters.TimelineAdapter;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.TransactionFilter;

/**
 * Operations of one report row: the timeline list for a fixed filter, under a toolbar with the
 * row's title.
 */
public class TagHistoryFragment extends ZenFragment {
    /**
     * Fixed at construction; used for the adapter and for the toolbar title.
     */
    private final TransactionFilter mFilter;
    private final String mTitle;
    private TimelineAdapter mAdapter;

    @SuppressLint("ValidFragment")
    public TagHistoryFragment(TransactionFilter filter, String title) {
        mFilter = filter;
        mTitle = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with its filter, the adapter shows the totals header without the cancel bar.
        mAdapter = new TimelineAdapter(mFilter, null);
        // register throws if this object is already registered, and that case is ignored.
        try {
            DalreTra.getEventBus().register(this);
        } catch (EventBusException e) {
            // already registered
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tag_history_fragment, container, false);

        // mToolbar is the inherited toolbar field, filled here from this layout.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mToolbar.setTitle(mTitle);
        mToolbar.setNavigationIcon(R.drawable.arrow_left);
        // The back arrow pops the back stack of this fragment's manager.
        mToolbar.setNavigationOnClickListener(v -> getFragmentManager().popBackStack());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The adapter needs the activity as a MainActivity, so the cast fails under any other
        // host.
        mAdapter.setActivity((MainActivity) getLastActivity());
        recyclerView.setAdapter(mAdapter);
        // Runs on every view creation, so returning from the back stack shows fresh data.
        mAdapter.reloadData(null);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DalreTra.getEventBus().unregister(this);
    }

    @Override
    protected int getLayout() {
        // The same layout that onCreateView inflates.
        return R.layout.tag_history_fragment;
    }

    @Override
    public String getScreenName() {
        return "История категории";
    }

    /**
     * Any save event with objects reloads the list, even when none of them match the filter.
     */
    public void onEventMainThread(ObjectTable.SaveEvent event) {
        // An operation edited from this list comes back changed or deleted.
        if (event.hasObjects()) {
            mAdapter.reloadData(null);
        }
    }
}
