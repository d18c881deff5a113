package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.greenrobot.event.EventBusException;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.tableobjects.Budget;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.ReminderMarker;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.TransactionFilter;

/**
 * Base of the report screens: holds the filter, edits it through FilterFragment or the saved
 * filter list of the filter menu item, and runs one LoadTask at a time in the background. The
 * first load runs on the first resume, later ones on a filter change or a data change.
 */
public abstract class ReportFragment extends ZenFragment implements TransactionFilter.Filterable {
    protected TransactionFilter mFilter;
    private LoadTask mTask;
    private boolean mShouldUpdateData = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFilter = new TransactionFilter();
        mFilter.type = MoneyObject.Direction.outcome;
        mFilter.setDefaultAccounts();
        try {
            DalreTra.getEventBus().register(this);
        } catch (EventBusException e) {
            // already registered
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mShouldUpdateData) {
            mShouldUpdateData = false;
            updateData(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DalreTra.getEventBus().unregister(this);
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);
        if (menu.size() == 0) {
            inflater.inflate(R.menu.filter, menu);
        }
        FilterListFragment.attach(this, getFilterSource(), menu.findItem(R.id.filter_item));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.filter_item) {
            showFilterFragment(mFilter, getFilterFragmentOptions(), this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the filter applied in FilterFragment or picked from the saved filter list. The
     * filter is kept among the saved ones of this screen's source.
     */
    @Override
    public void setFilter(TransactionFilter filter) {
        closeFilterFragment();
        filter.source = getFilterSource();
        filter.save();
        FilterListFragment.showOnFilterSaveText(getLastActivity(), getFilterSource());
        mFilter = filter;
        onFilterChanged();
    }

    protected void onFilterChanged() {
        updateData(true);
    }

    public void onEventMainThread(ObjectTable.SaveEvent event) {
        if (event.hasObjects(Transaction.class) || event.hasObjects(ReminderMarker.class) || event.hasObjects(Budget.class) || event.hasObjects(Tag.class)) {
            if (isActive()) {
                updateData(true);
            } else {
                mShouldUpdateData = true;
            }
        }
    }

    /**
     * Runs task in the background and cancels the one started before it.
     */
    protected void addTask(LoadTask task) {
        if (mTask != null) {
            mTask.cancel();
        }
        mTask = task;
        DalreTra.runInBackground(task);
    }

    protected abstract void updateData(boolean reload);

    protected abstract Integer getFilterSource();

    protected abstract int getFilterFragmentOptions();

    /**
     * A background load for the filter it was created with; reload asks it to replace the loaded
     * data rather than merge into it.
     */
    protected abstract class LoadTask implements Runnable {
        protected boolean mReload;
        protected TransactionFilter mFilter;
        private volatile boolean mCancelled;

        public boolean isCancelled() {
            return mCancelled;
        }

        void cancel() {
            mCancelled = true;
        }
    }
}
