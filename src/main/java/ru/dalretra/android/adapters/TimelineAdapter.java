/*
 * Feeds a RecyclerView timeline of transactions, planned reminder markers, notification cards, a
 * separator row for today, a trailing padding row and, when the shown data is filtered, a filter
 * header at position 0. reloadData builds a Data snapshot off the main thread and swaps it into
 * mData on the main thread before running the queued callbacks. Unfiltered data is a window of
 * whole days around mLastTopDate (fetchNotFilteredData, loadData, getLastDateInDataBundle).
 * Filtered data is one SQL query built from a TransactionFilter (fetchFilteredData). While rows
 * are bound, fetchDataDynamically extends the unfiltered window at either end, and getItemHeader
 * derives day headers from the nearest visible row above. The nested holders draw the notification
 * cards; their clicks set a filter on the delegate, start activities, or parse SMS into
 * transactions.
 */
package ru.dalretra.android.adapters;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.helpshift.support.Support;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.AccountCorrectionActivity;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.activities.PluginConnectionActivity;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.EditAccountFragment;
import ru.dalretra.android.fragments.EditTransactionFragment;
import ru.dalretra.android.fragments.SMSDialogFragment;
import ru.dalretra.android.fragments.SettingsFragment;
import ru.dalretra.android.holders.EmptyViewHolder;
import ru.dalretra.android.holders.MoneyOperationViewHolder;
import ru.dalretra.android.holders.NotificationViewHolder;
import ru.dalretra.android.holders.popup.ReminderMenuHolder;
import ru.dalretra.android.sms.SMSParser;
import ru.dalretra.android.sms.SMSService;
import ru.dalretra.android.support.Processor;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.DateObject;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.MoneyOperation;
import ru.dalretra.android.tableobjects.Notification;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.ReminderMarker;
import ru.dalretra.android.tableobjects.SMS;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.tableobjects.WizardNotification;
import ru.dalretra.android.widget.ImageView;
import ru.dalretra.android.widget.IncomeOutcomeControl;
import ru.dalretra.android.widget.TextView;

/**
 * Positions handed to getItem, Data and the fetch code are indexes into mData.items; the adapter
 * positions RecyclerView uses are larger by one while isFiltered() is true, because of the header
 * row, so every adapter-facing method shifts by that one.
 */
public class TimelineAdapter extends RecyclerView.Adapter implements TransactionFilter.Filterable {
    // region Const
    private final static int STATE_FETCHING = 1;
    /**
     * Load states for mStateLoadingOnTop and mStateLoadingOnBottom. READY lets
     * fetchDataDynamically start a fetch in that direction, FETCHING blocks a second one, and
     * FINISHED (set after an empty result) stops that direction until reloadData puts both back to
     * READY.
     */
    private final static int STATE_READY = 0;
    private final static int STATE_FINISHED = -1;

    /**
     * Row budget for each dynamic extension. getLastDateInDataBundle turns it into a date bound,
     * and whole days up to that bound are loaded, so one extension can bring in more rows than
     * this when several rows share the boundary day.
     */
    private final static Integer DYNAMIC_FETCH_LIMIT = 25;
    /**
     * Row budgets for the first unfiltered window: up to 10 rows' worth of days newer than the
     * anchor date and 30 rows' worth at or before it (see fetchNotFilteredData(Date)).
     */
    private final static int INITIAL_FETCH_TOP_LIMIT = 10;
    private final static int INITIAL_FETCH_BOTTOM_LIMIT = 30;
    /**
     * fetchDataDynamically starts a fetch when the bound index is fewer than 5 rows from the top
     * of mData.items, or fewer than 5 from its end.
     */
    private final static int DYNAMIC_FETCH_TOP_DELTA = 5;
    private final static int DYNAMIC_FETCH_BOTTOM_DELTA = 5;

    /**
     * Row type codes as returned in the query's type column. Any type below ITEM_TYPE_MARKER is
     * treated as a notification type. On an equal date, ascending type puts the separator row
     * (-100) before marker rows (10000) and marker rows before transaction rows (10001).
     */
    private final static int ITEM_TYPE_MARKER = 100 * 100;
    private final static int ITEM_TYPE_TRANSACTION = 100 * 100 + 1;
    /**
     * Padding is never returned by SQL: TimelineAdapter.getItem creates it for the index just past
     * the last item. The separator row is added by the unfiltered query whenever its range
     * includes today.
     */
    private final static int ITEM_TYPE_PADDING = -900;
    private final static int ITEM_TYPE_ROCKET_SEPARATOR = -100;

    /**
     * onBindViewHolder shows a navigation button once the bound position is more than 8 rows above
     * today's row or more than 10 rows below it, and hides both inside that band.
     */
    private final static int GOTO_BUTTON_MIN_OFFSET_TOP = 8;
    private final static int GOTO_BUTTON_MIN_OFFSET_BOTTOM = 10;
    // endregion
    // region Properties --------
    private final int HEADER_SEPARATOR_MAX_HEIGHT = ZenUtils.applyDimension(4);
    private final int HEADER_SEPARATOR_MIN_HEIGHT = ZenUtils.adjustSize(ZenUtils.applyDimension(1));
    /**
     * Compared with the header label height in WizardViewHolder.onSwiped to tell whether the card
     * being hidden is showing a full date header.
     */
    private final int HEADER_TITLE_MAX_HEIGHT = ZenUtils.applyDimension(31);
    private final int HEADER_TITLE_MIN_HEIGHT = ZenUtils.applyDimension(7);



    /**
     * Fixed at construction. When the adapter starts with an active filter, getFilterView hides
     * the filter_header part of the header view and wires no cancel button, so that starting
     * filter cannot be cleared from the list.
     */
    private final boolean mInitiallyFiltered;

    /**
     * mFilter is the filter requested for the next load; reloadData copies it. mData.filter is the
     * filter the shown rows were built with, and isFiltered reads only that one, so the header row
     * and the index shift change only when new data is applied.
     */
    private TransactionFilter mFilter;
    private Data mData;
    private View mFilterView;
    private IncomeOutcomeControl mTotalView;
    /**
     * Reused by getItemHeader to read the year of an item's date; it is only touched while binding
     * on the main thread.
     */
    private Calendar mCalendar;
    /**
     * Callbacks waiting for the current or next load. The posted runnable in reloadData takes this
     * list and puts a fresh one in its place. A callback added after that swap waits for the next
     * reloadData that actually starts a load.
     */
    private ArrayList<Runnable> mCallbacks = new ArrayList<>();
    /**
     * Held weakly so the adapter does not keep the delegate or the activity alive; both getters
     * may return null.
     */
    private WeakReference<TransactionFilter.Filterable> mFilterDelegateRef;
    private WeakReference<MainActivity> mActivityRef;
    /**
     * Anchor day for the next unfiltered reload. reloadData uses now when it is null, which
     * centres the window on today.
     */
    private Date mLastTopDate;
    /**
     * True from the start of reloadData until its result is applied. It blocks overlapping
     * reloads, keeps fetchDataDynamically from starting, and makes dynamic results that arrive in
     * the meantime be dropped.
     */
    private boolean mLoadingData;
    private boolean mShouldUpdateFilterView = true;

    //Loading data dynamically while scrolling up/down.
    private int mStateLoadingOnTop = 0;
    /**
     * Reset to STATE_READY by every successful reload; see the STATE_ constants.
     */
    private int mStateLoadingOnBottom = 0;

    /**
     * Index in mData.items of today's row, or null when not known. reloadData clears it before
     * each load. It is set only for unfiltered data, where it also equals the adapter position,
     * and onBindViewHolder measures distances from it.
     */
    private Integer mTodayItemPosition = null;

    private NavigationButtonManager mNavButtonManager;

    /**
     * Callbacks to the host that shows the navigation buttons. reloadData and onBindViewHolder
     * choose among them from where today's row lies relative to the loaded or bound rows; the
     * adapter tolerates a null manager.
     */
    public interface NavigationButtonManager {
        void showNavigationButtonOnTop();

        void showNavigationButtonOnBottom();

        void hideButtons();
    }

    //End Properties -------
    // region Class
    public static class Item {
        /**
         * Builds the backing object the first time it is asked for. Marker and transaction types
         * get a ReminderMarker or Transaction constructed from the id; any other type without a
         * preset object stays null. Notification items get their object preset by
         * fetchNotFilteredData. If anything throws, the exception is reported and object stays
         * null, so the next call tries again.
         */
        public DateObject getObject() {
            if (object == null) {
                try {
                    MoneyOperation operation = null;

                    if (type == ITEM_TYPE_MARKER)
                        operation = new ReminderMarker(id);
                    else if (type == ITEM_TYPE_TRANSACTION)
                        operation = new Transaction(id);

                    // Resolves the merchant title to use as payee through the map shared by every
                    // item of one Data, so each merchant is looked up through Merchant.getTitle at
                    // most once per snapshot. A null title is not stored and is looked up again
                    // next time.
                    if ((operation != null) && (operation.merchant != null)) {
                        String title = null;

                        if (merchants != null)
                            title = merchants.get(operation.merchant);

                        if (title == null) {
                            title = Merchant.getTitle(operation.merchant);

                            if ((merchants != null) && (title != null)) {
                                merchants.put(operation.merchant, title);
                            }
                        }

                        if (title != null) {
                            operation.payee = title;
                        }
                    }

                    object = operation;
                } catch (Exception e) {
                    DalreTra.reportException(e);
                }
            }

            return (object);
        }


        /**
         * Lazily copies the object's date through setDate. Rows read from a cursor or built by
         * fetchFilteredData already have their date set, so this path only loads the object when
         * no date was given.
         */
        public Date getDate() {
            if ((mDate == null) && (getObject() != null)) {
                setDate(getObject().date);
            }

            return (mDate);
        }

        /**
         * Stable id for RecyclerView: the most significant 64 bits of the UUID in id, computed
         * once. It stays -1 when id is null, as for the padding row. UUID.fromString throws for
         * any id that is not in UUID form.
         */
        public long getId() {
            if ((mLid == -1) && (id != null)) {
                mLid = UUID.fromString(id).getMostSignificantBits();
            }

            return (mLid);
        }

        /**
         * Cached in viewType, where -1 means not yet computed. Holders and callbacks set it to 0
         * to hide a row and back to -1 to have it recomputed here. For marker and transaction
         * types this may load the object.
         */
        public int getViewType() {
            if (viewType == -1) {
                if (type >= ITEM_TYPE_MARKER) {
                    viewType = getItemViewType(type, (MoneyOperation) getObject());
                } else {
                    viewType = getItemViewType(type, null);
                }
            }
            return (viewType);
        }

        /**
         * Keeps only the day-level value from ZenDate.getDayWithOffset(date, 0), so getItemHeader
         * can compare neighbouring rows with equals() and the position search can compare days.
         */
        public void setDate(Date date) {
            mDate = (date == null) ? null : ZenDate.getDayWithOffset(date, 0);
        }

        public void setViewType(int viewType) {
            this.viewType = viewType;
        }

        /**
         * Maps a row to a view type. Types below ITEM_TYPE_MARKER come back unchanged. A marker
         * becomes ITEM_TYPE_MARKER + d, where d is the ordinal of its Direction. A transaction
         * becomes ITEM_TYPE_MARKER + N + d, where N is the number of Direction values.
         * onCreateViewHolder undoes this; for example, a transfer transaction gives
         * ITEM_TYPE_MARKER + N + transfer.ordinal() and decodes back to the transfer transaction
         * layout.
         */
        private static int getItemViewType(int type, MoneyOperation object) {
            int viewType = type;
            if (type >= ITEM_TYPE_MARKER) {
                try {
                    Account incomeAccount = Profile.getAccount(object.incomeAccount);
                    Account outcomeAccount = Profile.getAccount(object.outcomeAccount);

                    // The debt checks come first: a debt account on the outcome side gives debt
                    // and one on the income side gives lend. Only after that do the two accounts
                    // decide between transfer and plain income or outcome, and income.signum()
                    // picks between those two.
                    if ("debt".equals(outcomeAccount.type)) {
                        viewType = MoneyObject.Direction.debt.ordinal();
                    } else if ("debt".equals(incomeAccount.type)) {
                        viewType = MoneyObject.Direction.lend.ordinal();
                    } else {
                        // Compares Account references, not ids, so two different Account objects
                        // for the same id would count as a transfer.
                        if (outcomeAccount != incomeAccount) {
                            viewType = MoneyObject.Direction.transfer.ordinal();
                        } else if (object.income.signum() > 0) {
                            viewType = MoneyObject.Direction.income.ordinal();
                        } else {
                            viewType = MoneyObject.Direction.outcome.ordinal();
                        }
                    }
                } catch (Exception e) {
                    // A missing account, a null object or a null income lands here, giving the
                    // neutral Direction.any layout instead of failing the bind.
                    viewType = MoneyObject.Direction.any.ordinal();
                }

                if (type == ITEM_TYPE_TRANSACTION)
                    viewType += MoneyObject.Direction.values().length;

                viewType += ITEM_TYPE_MARKER;
            }

            return (viewType);
        }

        /**
         * Index of this row in Data.items (not the adapter position); -1 until assigned. The late
         * notification callback in fetchNotFilteredData uses it with notifyItemChanged.
         */
        int position = -1;
        /**
         * Raw row type from the query; viewType is the derived layout key, and 0 means hidden.
         */
        int type;
        int viewType = -1;
        String id;
        DateObject object;
        /**
         * Cached header text. null means either "no header" or "not computed yet", so
         * getItemHeader works it out again for rows without a header on every bind.
         */
        String header;
        /**
         * Balance of the single filtered account after this transaction, filled only by
         * fetchFilteredData when the filter names exactly one account.
         */
        BigDecimal accountBalance = null;
        Instrument accountInstrument = null;
        /**
         * Title cache shared with the owning Data (Data.mMerchants), used by getObject.
         */
        HashMap<String, String> merchants;
        private Date mDate;
        private long mLid = -1;
    }

    /**
     * One fetched snapshot. Unfiltered fetches leave an open cursor that getItem reads on demand,
     * and loadData turns it into a full items array with initItems. Filtered fetches fill items
     * directly. notifications is keyed by notification type, so a snapshot holds at most one card
     * per type.
     */
    private static class Data {
        public Cursor cursor;
        public SparseArray<Item> items;
        public Date today;
        public int todayPosition;
        public int todayYear;
        public TransactionFilter filter;
        public Map<Integer, Item> notifications;

        /**
         * Set from a one-row probe for any planned marker dated after today; onBindViewHolder uses
         * it to pick the separator's text and to show or hide its rocket layout.
         */
        public boolean hasMarker() {
            return markerFlag;
        }

        public void setMarkerFlag(boolean markerFlag) {
            this.markerFlag = markerFlag;
        }

        private boolean markerFlag = false;
        public BigDecimal totalIncome;
        public BigDecimal totalOutcome;
        /**
         * Shared by every Item this Data creates, so merchant titles are resolved once per
         * snapshot.
         */
        private HashMap<String, String> mMerchants = new HashMap<>();

        /**
         * Returns the cached item, or builds one from the cursor row and caches it. Cursor columns
         * are 0 date, 1 id and 3 type.
         */
        public Item getItem(int position) {
            Item item = null;

            if (items != null) {
                item = items.get(position);
            }

            if ((item == null) && (cursor != null)) {
                cursor.moveToPosition(position);

                int type = cursor.getInt(3);

                // For a notification type, reuses the Item already built in the notifications map,
                // which carries the computed Notification, so its calculation is not repeated and
                // later view-type changes on that Item show up in the list.
                if (type < ITEM_TYPE_MARKER && notifications != null)
                    item = notifications.get(type);                // Item is a notification

                if (item == null) {
                    item = new Item();
                    item.id = ObjectTable.readCursor(String.class, cursor, 1);
                    item.type = type;
                    item.merchants = mMerchants;
                    // A notification row stored after the notifications were read has no object
                    // yet; it stays hidden until the next reload.
                    if (type > 0 && type < ITEM_TYPE_MARKER)
                        item.setViewType(0);
                }

                // Position and date are written here even on a reused notification Item: its date
                // comes from the row, where a null notification date has already been replaced by
                // today.
                item.position = position;
                item.setDate(ObjectTable.readCursor(Date.class, cursor, 0));

                setItem(position, item);
            }

            return (item);
        }

        public void setItem(int position, Item item) {
            if (items == null)
                items = new SparseArray<>();

            items.put(position, item);
        }

        /**
         * Reads every cursor row into items and then closes the cursor, after which getItem works
         * from the array alone. loadData calls this on the background thread before the Data
         * reaches the main thread.
         */
        public void initItems() {
            if (cursor != null) {
                items = new SparseArray<>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    items.put(i, getItem(i));
                }
                cursor.close();
                cursor = null;
            }
        }
    }
    // endregion
    // region Life Cycle -------

    public TimelineAdapter(TransactionFilter filter, NavigationButtonManager navManager) {
        // Nothing is loaded here: rows appear only after the owner calls reloadData.
        mCalendar = GregorianCalendar.getInstance();
        mInitiallyFiltered = shouldShowFilterView(filter);
        mNavButtonManager = navManager;

        // Required for getItemId; ids come from Item.getId, with 0 for the filter header.
        setHasStableIds(true);
        setFilter(filter);
    }

    /**
     * Stored weakly; getActivity falls back to the current activity when this is unset or has been
     * cleared.
     */
    public void setActivity(MainActivity activity) {
        mActivityRef = (activity != null) ? new WeakReference<>(activity) : null;
    }

    /**
     * Reports the event and opens the editor for a new income. The result returns to the activity
     * under EditActivity.REQUEST_CODE.
     */
    public void startPlannedIncomeActivity() {
        DalreTra.reportEvent("Notifications", "wizard_add_scheduled", null);

        EditTransactionFragment.EditEvent event = new EditTransactionFragment.EditEvent();
        event.type = MoneyObject.Direction.income;

        MainActivity activity = getActivity();
        activity.startActivityForResult(EditActivity.getIntent(activity, event), EditActivity.REQUEST_CODE);
    }

    /**
     * Callers queue a callback; only the first call while idle starts a load. The filter copy and
     * the anchor date are taken now, so later setFilter or setLastTopDate calls affect only the
     * next load. The load is posted to the main thread, runs in the background, and is applied
     * back on the main thread. On failure the exception is reported, mData and the load states are
     * left as they were, and the callbacks still run.
     */
    public void reloadData(final Runnable callback) {
        mCallbacks.add(callback);

        if (!mLoadingData) {
            mLoadingData = true;

            // The fetch works on this copy, and fetchFilteredData assigns empty account sets into
            // its filter; assigning fields on the copy leaves mFilter unchanged.
            final TransactionFilter filter = new TransactionFilter(mFilter);
            final Date lastTopDate = mLastTopDate != null ? mLastTopDate : new Date();
            // Cleared so the navigation logic in onBindViewHolder is idle until the new data sets
            // today's index again.
            mTodayItemPosition = null;

            DalreTra.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Takes every callback queued so far for this load; calls made after this line
                    // go into the next batch.
                    final ArrayList<Runnable> callbacks = mCallbacks;
                    mCallbacks = new ArrayList<>();
                    final boolean filtered = shouldShowFilterView(filter);
                    DalreTra.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Data data = null;

                            try {
                                // The choice of query follows the copied filter:
                                // fetchNotFilteredData(Date) builds the windowed timeline and
                                // fetchFilteredData the full filtered list.
                                if (!filtered) {
                                    data = fetchNotFilteredData(lastTopDate);
                                } else {
                                    data = fetchFilteredData(filter);
                                }
                                final Data fData = data;

                                DalreTra.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Both directions go back to READY because the old window
                                        // is gone; an earlier FINISHED must not block extending
                                        // the new one.
                                        mLoadingData = false;
                                        mStateLoadingOnBottom = TimelineAdapter.STATE_READY;
                                        mStateLoadingOnTop = TimelineAdapter.STATE_READY;
                                        // The snapshot is replaced wholesale, so positions from
                                        // before the reload are meaningless and only a full
                                        // notifyDataSetChanged is correct. A null result empties
                                        // the list, padding included.
                                        mData = fData;
                                        TimelineAdapter.this.notifyDataSetChanged();
                                        for (Runnable callback : callbacks) {
                                            if (callback != null) {
                                                callback.run();
                                            }
                                        }
                                        // Compares the first (newest) row's day and the last
                                        // (oldest) row's day with today. If the first differs in
                                        // one direction, the top button is shown; if the last
                                        // differs in the other, the bottom one. Otherwise today is
                                        // inside the window, and the first row dated today is
                                        // recorded as mTodayItemPosition for onBindViewHolder.
                                        if (!filtered && fData != null && mNavButtonManager != null) {
                                            if (ZenDate.getIntervalInDays((fData.items.get(0).getDate()), new Date()) > 0) {
                                                mNavButtonManager.showNavigationButtonOnTop();
                                            } else if (ZenDate.getIntervalInDays(new Date(), (fData.items.get(fData.items.size() - 1).getDate())) > 0) {
                                                mNavButtonManager.showNavigationButtonOnBottom();
                                            } else {
                                                for (int i = 0; i < fData.items.size(); i++) {
                                                    Item item = fData.items.get(i);
                                                    if (ZenDate.getIntervalInDays(item.getDate(), new Date()) == 0) {
                                                        mTodayItemPosition = i;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // Errors are reported and the callbacks still run, so callers
                                // waiting on a refresh are not left hanging.
                                DalreTra.reportException(e);
                                DalreTra.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoadingData = false;
                                        for (Runnable callback : callbacks) {
                                            if (callback != null) {
                                                callback.run();
                                            }
                                        }
                                    }
                                });
                            } finally {
                                // Closes a cursor still attached to the Data. The loadData paths
                                // have already closed theirs through initItems.
                                if ((data != null) && (data.cursor != null))
                                    data.cursor.close();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Prefers the activity from setActivity and falls back to DalreTra's current activity cast to
     * MainActivity.
     */
    private MainActivity getActivity() {
        MainActivity activity = null;

        if (mActivityRef != null) {
            activity = mActivityRef.get();
        }

        if (activity == null) {
            activity = (MainActivity) DalreTra.getCurrentActivity();
        }

        return (activity);
    }
    // endregion
    // region Filter

    private static boolean shouldShowFilterView(TransactionFilter filter) {
        // True when any criterion narrows the result. fromDate alone is enough, for example, while
        // strictType, showFutureTransactions, orderBy and the required flags alone are not. A null
        // filter counts as unfiltered.
        return (filter != null) && (
                                           (!filter.type.equals(MoneyObject.Direction.any)) ||
                                                   filter.expired ||
                                                   filter.accounts.size() > 0 ||
                                                   filter.merchants.size() > 0 ||
                                                   filter.tags.size() > 0 ||
                                                   filter.excludeTags.size() > 0 ||
                                                   filter.payees.size() > 0 ||
                                                   filter.excludedPayees.size() > 0 ||
                                                   filter.imported != null ||
                                                   filter.fromDate != null ||
                                                   filter.toDate != null ||
                                                   ((filter.ids != null) && (filter.ids.size() > 0))
                                   );
    }

    /**
     * Reads the filter the shown data was built with, not mFilter, so the header row and the index
     * shift stay consistent with mData.items until new data is applied.
     */
    public boolean isFiltered() {
        return shouldShowFilterView((mData != null) ? mData.filter : null);
    }

    public TransactionFilter getFilter() {
        return mFilter;
    }

    @Override
    public void setFilter(TransactionFilter filter) {
        // Only stores the filter; it takes effect when reloadData is called next.
        mFilter = filter;
    }

    /**
     * The delegate receives setFilter calls from the header's cancel button and from the imported
     * and expired notification cards; the host decides whether to apply them and reload.
     */
    public void setFilterDelegate(TransactionFilter.Filterable delegate) {
        mFilterDelegateRef = ((delegate == null) ? null : new WeakReference<>(delegate));
    }

    public TransactionFilter.Filterable getFilterDelegate() {
        return (mFilterDelegateRef == null) ? null : mFilterDelegateRef.get();
    }
    // endregion

    /***
     * Searches the items (sorted by date descending) for the first one with the given date (today if null).
     * If no exact match is found, the position where the search stopped is used, or 0.
     * @param date requested date
     * @return adapter position
     */
    public int getPositionOfFirstItemWithDate(Date date) {
        // The search runs over item indexes 0..count-1. count always includes the padding index,
        // because getItemCount is reduced only by the header row. The padding row has no date and
        // is skipped like any dateless row.
        Date eventDate = ZenDate.getDayWithOffset(date == null ? new Date() : date, 0);
        int count = getItemCount() - (this.isFiltered() ? 1 : 0);
        int start = 0;
        int end = count - 1;
        int selectedPosition = -1;  //Position of the selected item or nearest to it
        int position = (start + end) / 2;
        // Binary search over days sorted newest first. res < 0 means the target is older than the
        // probe, so the search moves down (start = position + 1). After a match it steps upward
        // one row at a time to reach the first row of that day, and stops at the first row with a
        // different day. Example: days [D5, D4, D4, D3, pad] with target D4 probes index 2
        // (match), then 1 (match), then 0 (D5, stop), and gives 1.
        while (position >= 0) {
            // When the range has narrowed to one index without a match, that index is taken as the
            // nearest position without being compared. A range that has crossed (start > end)
            // leaves the result at -1, which becomes 0 below.
            if (start >= end) {
                // exact match was not found
                // store the closest 'from' position
                if ((selectedPosition < 0) && (start == end)) {
                    selectedPosition = start;
                }
                break;
            }

            // Rows with no date (padding, or dates that failed to parse) are stepped over upward.
            // If that walk falls below start before any match, the search jumps into the upper
            // half of the remaining range.
            Item item = getItem(position);
            if (item == null || item.getDate() == null) {
                --position;
                if (position < start && selectedPosition < 0) {      // We've never found the item
                    start = (start + end) / 2 + 1;
                    position = (start + end) / 2;
                }
                continue;
            }

            int res = eventDate.compareTo(item.getDate());
            if (res != 0 && selectedPosition >= 0) {
                // the run of matching items has ended
                break;
            }

            if (res == 0) {
                // remember the match, but continue search for the 'from' position
                selectedPosition = position;
                --position;

            } else if (res < 0) {
                start = position + 1;
                position = (start + end) / 2;

            } else {
                end = position - 1;
                position = (start + end) / 2;
            }
        }


        // Turns the item index into a target for scrolling. Landing on the today separator moves
        // one row down. Landing on the expired-notification card (type 1) moves down again if
        // there is room. When filtered, one is added for the header row, giving an adapter
        // position.
        int lastPosition = count - 1;
        int lastOffset = 1;
        int firstPosition = 0;
        if (selectedPosition < 0)
            selectedPosition = firstPosition;
        else {
            if ((getItem(selectedPosition) != null) && (getItem(selectedPosition).type == ITEM_TYPE_ROCKET_SEPARATOR) && (selectedPosition < lastPosition))
                selectedPosition++; /* move indicator under the separator */
            if ((getItem(selectedPosition) != null) && (getItem(selectedPosition).type == 1) && (selectedPosition < lastPosition - lastOffset))
                selectedPosition++; /* move indicator under the expired notification */
            selectedPosition += (this.isFiltered() ? lastOffset : 0);
        }

        return selectedPosition;
    }

    // region SwipeListener
    public boolean getSwipeEnabled(RecyclerView.ViewHolder holder) {
        // Returns false for every holder, and onSwiped forwards to
        // NotificationViewHolder.onSwiped, with its cast, only when this returns true.
        return false;
    }

    public void onSwiped(RecyclerView.ViewHolder viewHolder) {
        if (getSwipeEnabled(viewHolder)) {
            ((NotificationViewHolder) viewHolder).onSwiped();
        }
    }
    // endregion
    // region RecyclerView.Adapter ---
    @Override
    public int getItemCount() {
        // Items plus the padding row, plus the header row when filtered. For example, 12 items
        // give 14 rows filtered and 13 unfiltered. With no Data there are 0 rows, padding
        // included.
        int count = 0;

        if (mData != null) {
            if (mData.items != null) {
                count = mData.items.size();
            }
            if (isFiltered()) {
                // Filter header at the top and padding at the bottom
                count += 2;
            } else {
                // Padding at the bottom
                count += 1;
            }
        }

        return (count);
    }

    public boolean hasEmptyData() {
        return mData == null || mData.items == null || mData.items.size() == 0;
    }

    @Override
    public long getItemId(int position) {
        // Position 0 of a filtered list is the header, with id 0. Other positions shift down by
        // one to index the items; padding rows have no id and report -1.
        if (isFiltered()) {
            if (position == 0)
                return 0;

            position--;
        }

        return getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The filter header reports -1, which onCreateViewHolder turns into the shared filter
        // view, since every negative type other than padding and separator goes that way.
        if (isFiltered()) {
            if (position == 0)
                return -1;

            position--;
        }

        return getItem(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Negative types are synthetic rows, types at or above ITEM_TYPE_MARKER are money rows,
        // and the rest are notification types. Type 0 (a hidden row) and any unknown type get an
        // EmptyViewHolder.
        if (viewType < 0) {
            if (viewType == ITEM_TYPE_PADDING) {
                holder = new PaddingViewHolder(parent);
            } else if (viewType == ITEM_TYPE_ROCKET_SEPARATOR) {
                holder = new RocketSeparatorViewHolder(parent);
            } else {
                holder = new RecyclerView.ViewHolder(getFilterView(parent)) {
                };
            }
        } else if (viewType >= ITEM_TYPE_MARKER) {
            int layout;
            int index;

            // Undoes Item.getItemViewType: values past ITEM_TYPE_MARKER + N (the number of
            // Direction values) are transactions, lower ones are markers, and the remainder is the
            // Direction ordinal passed to the holder. Transfers get their own layouts.
            if (viewType >= ITEM_TYPE_MARKER + MoneyObject.Direction.values().length) {
                index = viewType - (ITEM_TYPE_MARKER + MoneyObject.Direction.values().length);

                if (index == MoneyObject.Direction.transfer.ordinal()) {
                    layout = R.layout.transaction_list_item_transfer;
                } else {
                    layout = R.layout.transaction_list_item;
                }
            } else {
                index = viewType - (ITEM_TYPE_MARKER);

                if (index == MoneyObject.Direction.transfer.ordinal()) {
                    layout = R.layout.reminder_list_item_transfer;
                } else {
                    layout = R.layout.reminder_list_item;
                }
            }

            holder = new MoneyOperationViewHolder(ZenUtils.inflateLayout(layout, parent), MoneyObject.Direction.values()[index]);
        } else if (viewType == 1) {
            holder = new ExpiredViewHolder(parent);
        } else if (viewType == Notification.TYPE_IMPORTED) {
            holder = new ImportedViewHolder(parent);
        } else if (viewType == Notification.TYPE_UNRECOGNIZED) {
            holder = new UnrecognizedViewHolder(parent);
        } else if (viewType == Notification.TYPE_RATE_US) {
            holder = new RateUsViewHolder((ViewGroup) ZenUtils.inflateLayout(R.layout.timeline_header_layout), R.id.content_frame);
        } else if ((viewType == Notification.TYPE_WIZARD_USERS) || (viewType == Notification.TYPE_WIZARD_ACTUALIZATION) || (viewType == Notification.TYPE_WIZARD_TRANSACTIONS) || (viewType == Notification.TYPE_WIZARD_PLANNED) || (viewType == Notification.TYPE_WIZARD_ACCOUNTS)) {
            // wizard notifications
            holder = new WizardViewHolder(parent);
            // Wizard cards start at zero height; onBindViewHolder and
            // WizardViewHolder.setNotification decide on each bind whether they expand.
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        } else if (viewType == Notification.TYPE_WIZARD_IMPORT) {
            holder = new WizardImportViewHolder(parent);
        } else if (viewType == Notification.TYPE_WIZARD_IMPORT_SMS) {
            holder = new WizardImportSMSViewHolder(parent);
        } else {
            holder = new EmptyViewHolder(parent);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Only in unfiltered data, where the position equals the item index. Example with today at
        // index 40: binding 30 (10 above, more than 8) shows the bottom button, binding 52 (12
        // below, more than 10) shows the top one, and anything in between hides both.
        if (!isFiltered() && mTodayItemPosition != null) {
            if (mNavButtonManager != null) {
                if ((mTodayItemPosition - position) > GOTO_BUTTON_MIN_OFFSET_TOP) {
                    mNavButtonManager.showNavigationButtonOnBottom();
                } else if ((position - mTodayItemPosition) > GOTO_BUTTON_MIN_OFFSET_BOTTOM) {
                    mNavButtonManager.showNavigationButtonOnTop();
                } else {
                    mNavButtonManager.hideButtons();
                }
            }
        }

        // May start a background extension of the window. Its errors are swallowed so that binding
        // goes on.
        try {
            fetchDataDynamically(position);
        } catch (Exception ignored) { }

        // Hidden rows (view type 0) are created as EmptyViewHolder and get no binding. The check
        // comes after the dynamic fetch so that hidden rows near an edge can still trigger
        // loading.
        if (h.getItemViewType() == 0) {
            return;
        }

        // The header row binds its totals only; every other position shifts down by one to reach
        // its item.
        if (isFiltered()) {
            if (position == 0) {
                if (mShouldUpdateFilterView) {
                    updateFilterView();
                }
                return;
            }

            position--;
        }

        // The header is worked out before the type dispatch because both notification and money
        // holders take it.
        Item item = getItem(position);
        String header = getItemHeader(item, position);

        if (item.type == ITEM_TYPE_PADDING) {
            // nothing to bind for the padding
        } else if (item.type == ITEM_TYPE_ROCKET_SEPARATOR) {
            if (h instanceof RocketSeparatorViewHolder) {
                RocketSeparatorViewHolder holder = (RocketSeparatorViewHolder) h;
                // Separator text and rocket visibility follow markerFlag from the current
                // snapshot.
                holder.rocketLayout.setVisibility(mData.hasMarker() ? View.VISIBLE : View.GONE);
                holder.titleTextView.setText(mData.hasMarker() ? R.string.timeline_planned : R.string.timeline_no_planned);
            }
        } else {
            if (item.type < ITEM_TYPE_MARKER) {    // Is Notification
                // While an import wizard card (plain or SMS) is in the same snapshot, the other
                // wizard cards collapse to zero height. The else branch restores wrap_content,
                // because a recycled holder may still carry zero height from an earlier binding.
                // setNotification below can still collapse a completed wizard.
                if (item.type == Notification.TYPE_WIZARD_TRANSACTIONS || item.type == Notification.TYPE_WIZARD_PLANNED || item.type == Notification.TYPE_WIZARD_ACCOUNTS || item.type == Notification.TYPE_WIZARD_USERS || item.type == Notification.TYPE_WIZARD_ACTUALIZATION) {
                    // wizard notifications are hidden while an import wizard is shown
                    if (mData.notifications != null && (mData.notifications.containsKey(Notification.TYPE_WIZARD_IMPORT) || mData.notifications.containsKey(Notification.TYPE_WIZARD_IMPORT_SMS)))
                        h.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                    else
                        h.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                NotificationViewHolder holder = (NotificationViewHolder) h;
                Notification notification = (Notification) item.getObject();

                holder.setNotification(notification, header);
            } else {
                MoneyOperationViewHolder holder = (MoneyOperationViewHolder) h;
                final MoneyOperation operation = (MoneyOperation) item.getObject();

                holder.setMoneyOperation(operation, header);
                // Balance and instrument are null unless the filter named a single account, so the
                // holder gets nulls for ordinary rows.
                holder.setAccountBalance(item.accountBalance, item.accountInstrument);

                // click to start / resume edit transaction fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is set again on every bind so it captures this bind's
                        // operation. Markers open the reminder popup menu; transactions open the
                        // editor for a result.
                        if (operation instanceof ReminderMarker) {
                            // show reminder menu
                            ReminderMenuHolder reminderMenuHolder = new ReminderMenuHolder(getActivity());
                            reminderMenuHolder.link((ReminderMarker) operation);
                            reminderMenuHolder.show();
                        } else {
                            getActivity().startActivityForResult(EditActivity.getIntent(getActivity(), operation, Transaction.class), EditActivity.REQUEST_CODE);
                        }
                    }
                });
            }
        }
    }
    // endregion
    // region Header ------------

    private String getItemHeader(Item item, int position) {
        // Header rules for an item: a header appears when it starts a new group, otherwise the
        // result is null. Nothing is computed for rows without a date, such as padding.
        if (item == null) {
            item = getItem(position);

            if (item == null) {
                return (null);
            }
        }

        if ((item.header == null) && (item.getDate() != null)) {
            Item prevItem = null;

            // Looks upward for the nearest row that exists and is not hidden (view type 0), so a
            // dismissed card does not break grouping.
            for (int i = position - 1; (i >= 0) && (prevItem == null); i--) {
                prevItem = getItem(i);

                if ((prevItem != null) && (prevItem.getViewType() == 0)) {
                    prevItem = null;
                }
            }

            Date prevDate = (prevItem != null) ? prevItem.getDate() : null;

            // A new group starts when there is no earlier dated row, when the earlier row is the
            // expired card (type 1), when a money row follows a notification, when the day
            // changes, or when a notification follows the separator.
            if ((prevDate == null) || (prevItem.type == 1) || ((prevItem.type < ITEM_TYPE_MARKER) && (item.type >= ITEM_TYPE_MARKER)) || !prevDate.equals(item.getDate()) || ((prevItem.type == ITEM_TYPE_ROCKET_SEPARATOR) && (item.type < ITEM_TYPE_MARKER))) {
                if (item.type >= ITEM_TYPE_MARKER) {
                    mCalendar.setTime(item.getDate());

                    // Days between now and the item's day, as ZenDate.getIntervalInDays counts
                    // them. Values from -1 to 1 give today, tomorrow or yesterday. For other
                    // values the date and weekday are used, with the year added when it is not the
                    // current year.
                    long intervalDays = ZenDate.getIntervalInDays(new Date(), item.getDate());

                    if (!((intervalDays > 1) || (intervalDays < -1))) {
                        if (intervalDays == 0) {
                            item.header = ZenUtils.getString(R.string.today);
                        } else if (intervalDays == 1) {
                            item.header = ZenUtils.getString(R.string.tomorrow);
                        } else if (intervalDays == -1) {
                            item.header = ZenUtils.getString(R.string.yesterday);
                        }
                    } else {
                        String dateString;

                        if (mCalendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
                            dateString = ZenDate.format("_d_ _Mi_ _yyyy_", item.getDate()) + ", " + ZenDate.getDayOfWeekStr(item.getDate());
                        } else {
                            dateString = ZenDate.format("_d_ _Mi_", item.getDate()) + ", " + ZenDate.getDayOfWeekStr(item.getDate());
                        }

                        // Larger positive intervals use the reminder template with the day count;
                        // for example, an interval of 3 formats 3 together with the date string.
                        // Larger negative intervals show the date string alone.
                        if (intervalDays > 1) {
                            item.header = ZenUtils.getString(R.string.timeline_reminderHeaderTemplate, intervalDays, dateString);
                        } else {
                            item.header = dateString;
                        }
                    }
                } else {
                    // Notifications share one fixed header; the grouping rules above decide which
                    // card in a run shows it.
                    item.header = ZenUtils.getString(R.string.timeline_notifications);
                }
            } else {
                item.header = null;
            }
        }

        return (item.header);
    }

    private Item getItem(int position) {
        Item item;

        // The padding row lives at the index just past the last item, which is getItemCount()-1
        // unfiltered and getItemCount()-2 filtered. It is created anew on each call, so it has no
        // id, no date and no cache.
        if (((position == (getItemCount() - 1)) && !isFiltered()) || ((position == (getItemCount() - 2)) && isFiltered())) {
            item = new Item();
            item.position = position;
            item.type = ITEM_TYPE_PADDING;
            item.viewType = ITEM_TYPE_PADDING;
        } else {
            item = (mData != null) ? mData.getItem(position) : null;
        }

        return (item);
    }
    // endregion
    // region Filter Header ------
    private View getFilterView(ViewGroup parent) {
        // One header view is inflated and then reused by every holder created for the
        // filter-header view type.
        if (mFilterView == null) {
            mFilterView = ZenUtils.inflateLayout(R.layout.timeline_filter_header, parent);

            // The cancel button does not change the filter itself; it asks the delegate to clear
            // it, and the delegate is expected to reload.
            if (mInitiallyFiltered) {
                mFilterView.findViewById(R.id.filter_header).setVisibility(View.GONE);
            } else {
                mFilterView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TransactionFilter.Filterable delegate = getFilterDelegate();

                        if (delegate != null) {
                            delegate.setFilter(null);
                        }
                    }
                });
            }

            // Total control inside the header; updateFilterView writes its texts.
            mTotalView = (IncomeOutcomeControl) mFilterView.findViewById(R.id.iocontrol);
        }

        return (mFilterView);
    }

    private void updateFilterView() {
        // Which totals to show follows the filter's direction (both for any and transfer). A total
        // is then dropped unless it is positive. Example: an income filter with totalIncome 0
        // shows nothing and hides the control. When nothing is shown the texts are left as they
        // were.
        if (mFilterView != null) {
            boolean showIncome = false;
            boolean showOutcome = false;
            boolean showTransfer = false;

            if (isFiltered()) {
                if ((mData.filter.type.equals(MoneyObject.Direction.any)) || (mData.filter.type.equals(MoneyObject.Direction.transfer))) {
                    showIncome = true;
                    showOutcome = true;
                } else if (mData.filter.type.equals(MoneyObject.Direction.outcome)) {
                    showOutcome = true;
                } else if (mData.filter.type.equals(MoneyObject.Direction.income)) {
                    showIncome = true;
                }

                // Totals come from fetchFilteredData and start at ZERO, so they are never null
                // when data is filtered.
                if (mData.totalIncome.signum() != 1) {
                    showIncome = false;
                }

                if (mData.totalOutcome.signum() != 1) {
                    showOutcome = false;
                }

                if (showIncome && showOutcome) {
                    mTotalView.firstText = ZenUtils.getFormattedSum(mData.totalOutcome, BigDecimal.TEN, null);
                    mTotalView.secondText = ZenUtils.getFormattedSum(mData.totalIncome, BigDecimal.TEN, null);
                } else if (showOutcome) {
                    mTotalView.firstText = ZenUtils.getFormattedSum(mData.totalOutcome, BigDecimal.TEN, null);
                    mTotalView.secondText = "";
                } else if (showIncome) {
                    mTotalView.firstText = "";
                    mTotalView.secondText = ZenUtils.getFormattedSum(mData.totalIncome, BigDecimal.TEN, null);
                }
            }

            if (showIncome || showOutcome || showTransfer) {
                mTotalView.setVisibility(View.VISIBLE);
                mTotalView.requestLayout();
                mTotalView.invalidate();
            } else {
                mTotalView.setVisibility(View.GONE);
            }

            mFilterView.requestLayout();
        }
    }
    // endregion
    // region Fetch -------------

    private Data fetchFilteredData(TransactionFilter filter) throws Exception {
        // Every criterion becomes an SQL fragment that starts with " AND " and is appended after
        // WHERE. Rows are then walked in Java for the tag, direction and account-owner checks,
        // while the totals are summed and dense item indexes are assigned. The result has items
        // but no cursor. A null filter is replaced by a default one.
        if (filter == null) {
            filter = new TransactionFilter();
        }

        Data data = new Data();

        data.filter = filter;
        data.today = ZenDate.getDayWithOffset(new Date(), 0);

        // Dates are stored as yyyy-MM-dd text, so comparing them as strings in SQL and in Java
        // follows calendar order.
        String sqlToday = ZenDate.format("_yyyy_-_MM_-_dd_", data.today);

        data.todayPosition = 0;
        data.totalIncome = BigDecimal.ZERO;
        data.totalOutcome = BigDecimal.ZERO;

        String whereIds = "";
        String whereAccounts = "";
        String wherePeriods = "";
        String whereTypes = "";
        String whereMerchants = "";
        String requiredFilter = "";
        String payeeFilter = "";

        if ((filter.ids != null) && (filter.ids.size() > 0)) {
            whereIds = " AND `transaction`.id IN " + ZenUtils.joinUids(filter.ids) + " ";
        }

        // Explicit accounts are quoted through sqlValueList; otherwise the list of all user
        // accounts from Profile is used.
        String accounts = (filter.accounts.size() > 0) ? sqlValueList(filter.accounts) : Profile.getUserAccountsString();

        // Without explicit income or outcome account sets, the direction picks the columns.
        // Outcome checks outcomeAccount, income checks incomeAccount, and any or transfer checks
        // both joined with OR. Example for any with ('a','b'): outcomeAccount IN ('a','b') OR
        // incomeAccount IN ('a','b').
        if ((accounts != null) && (filter.outcomeAccounts == null) && (filter.incomeAccounts == null)) {
            if (filter.type.equals(MoneyObject.Direction.outcome) || filter.type.equals(MoneyObject.Direction.any) || filter.type.equals(MoneyObject.Direction.transfer)) {
                whereAccounts += "outcomeAccount IN " + accounts;
            }

            if (filter.type.equals(MoneyObject.Direction.income) || filter.type.equals(MoneyObject.Direction.any) || filter.type.equals(MoneyObject.Direction.transfer)) {
                if (filter.type.equals(MoneyObject.Direction.any) || filter.type.equals(MoneyObject.Direction.transfer)) {
                    whereAccounts += " OR ";
                }

                whereAccounts += "incomeAccount IN " + accounts;
            }

            // Rows that touch the debt account are kept only if their other side is in the account
            // list. When the debt account is itself being filtered, that check uses all user
            // accounts instead; otherwise every row whose other side is not the debt account would
            // be excluded.
            String debtAccountId = Profile.getDebtAccountId();

            if (filter.accounts.contains(debtAccountId)) {
                accounts = Profile.getUserAccountsString();
            }

            whereAccounts = " AND (" + whereAccounts + ") AND NOT (("
                                    + "incomeAccount  = '" + debtAccountId + "' AND NOT outcomeAccount IN " + accounts + ") OR ("
                                    + "outcomeAccount = '" + debtAccountId + "' AND NOT incomeAccount  IN " + accounts + ")) ";
        } else {
            // With explicit income or outcome sets, each non-empty set constrains its own side and
            // the other side is limited to the account list. These assignments change only the
            // filter copy made by reloadData.
            if (accounts == null)
                accounts = ZenUtils.join("', '", Profile.getUserAccountsString());

            if (filter.incomeAccounts == null)
                filter.incomeAccounts = new HashSet<String>();

            if (filter.outcomeAccounts == null)
                filter.outcomeAccounts = new HashSet<String>();

            if ((filter.incomeAccounts.size() > 0) && (filter.outcomeAccounts.size() > 0)) {
                whereAccounts += " AND incomeAccount IN " + sqlValueList(filter.incomeAccounts) + " AND " +
                                         "outcomeAccount IN " + sqlValueList(filter.outcomeAccounts) + " ";
            } else if ((filter.incomeAccounts.size() > 0) && (filter.outcomeAccounts.size() == 0)) {
                whereAccounts += " AND incomeAccount IN " + sqlValueList(filter.incomeAccounts) + " AND " +
                                         "outcomeAccount IN " + accounts + " ";
            } else if ((filter.incomeAccounts.size() == 0) && (filter.outcomeAccounts.size() > 0)) {
                whereAccounts += " AND outcomeAccount IN " + sqlValueList(filter.outcomeAccounts) + " AND " +
                                         "incomeAccount IN " + accounts + " ";
            } else {
                // With both explicit sets empty, both account columns are compared with the
                // literal text 'null'.
                whereAccounts += " AND incomeAccount = 'null' AND outcomeAccount = 'null' ";
            }
        }

        // strictType keeps only rows whose two sides use the same account. Income and outcome then
        // also require a non-zero amount on their side, while transfer requires two different
        // accounts.
        if (filter.type.equals(MoneyObject.Direction.outcome)) {
            whereTypes += (filter.strictType ? " AND incomeAccount = outcomeAccount" : "") +
                                  " AND NOT (outcome IS NULL OR outcome IN ('0.0000', '0')) ";
        } else if (filter.type.equals(MoneyObject.Direction.income)) {
            whereTypes += (filter.strictType ? " AND incomeAccount = outcomeAccount" : "") +
                                  " AND NOT (income IS NULL OR income IN ('0.0000', '0')) ";
        } else if (filter.type.equals(MoneyObject.Direction.transfer)) {
            whereTypes += " AND (incomeAccount <> outcomeAccount) ";
        }

        // A merchant name matches either the payee text of a row with no merchant, or the
        // lower-cased title from the joined merchant table.
        if ((filter.merchants != null) && (filter.merchants.size() > 0)) {
            String merchants = sqlValueList(filter.merchants);
            whereMerchants = " AND ((lowerPayee IN " + merchants + " AND merchant IS NULL) OR (lowerTitle IN " + merchants + ")) ";
        }
        // Payees are compared in the form ZenUtils.getSqlLowerTitle produces. A null entry in the
        // set also admits rows whose payee is null.
        if ((filter.payees != null) && (filter.payees.size() > 0)) {
            String includeNullPayee = filter.payees.contains(null) ? " OR lowerPayee ISNULL " : "";
            Set<String> lowerPayees = new HashSet<>();
            for (String payee : filter.payees) {
                lowerPayees.add(ZenUtils.getSqlLowerTitle(payee));
            }
            String payees = sqlValueList(lowerPayees);
            payeeFilter = " AND (lowerPayee IN " + payees + includeNullPayee + ") ";
        }

        // Excluded payees are compared in the same lowered form; a null entry also requires the
        // payee to be present.
        if ((filter.excludedPayees != null) && (filter.excludedPayees.size() > 0)) {
            Set<String> excludeLowerPayees = new HashSet<>();
            for (String exclPayee : filter.excludedPayees) {
                excludeLowerPayees.add(ZenUtils.getSqlLowerTitle(exclPayee));
            }
            String excludeNullPayee = filter.excludedPayees.contains(null) ? " AND lowerPayee NOTNULL " : "";
            payeeFilter += " AND NOT (lowerPayee IN " + sqlValueList(excludeLowerPayees) + ") " + excludeNullPayee;
        }

        // fromDate is inclusive and toDate exclusive. The imported cutoff applies only when no
        // dates are given, and then keeps rows imported after it that carry a bank id on either
        // side.
        if ((filter.fromDate != null) || (filter.toDate != null)) {
            if (filter.fromDate != null) {
                wherePeriods += " AND date >= '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.fromDate) + "' ";
            }

            if (filter.toDate != null) {
                wherePeriods += " AND date <  '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.toDate) + "' ";
            }
        } else if (filter.imported != null) {
            wherePeriods += " AND imported > '" + filter.imported + "' AND (" +
                                    "incomeBankID IS NOT NULL OR " +
                                    "outcomeBankID IS NOT NULL) ";
        }

        // An empty predicate means no tag condition; a non-empty one is wrapped as another " AND "
        // fragment.
        String whereTagsInclude = TransactionFilter.getPredicateToIncludeTags(filter);
        String whereTagsExclude = TransactionFilter.getPredicateToExcludeTags(filter);

        if (whereTagsInclude.length() != 0)
            whereTagsInclude = " AND " + whereTagsInclude + " ";

        if (whereTagsExclude.length() != 0)
            whereTagsExclude = " AND " + whereTagsExclude + " ";

        boolean includeFutureTransactions = filter.showFutureTransactions;
        String orderSheme = " ORDER BY date DESC, type ASC, created DESC ";

        // orderBy replaces the whole ORDER BY clause, keyword included, so a custom value must
        // supply it.
        if (filter.orderBy != null) {
            orderSheme = filter.orderBy;
        }

        // Planned markers laid out in the same column order as the transaction query (date, id,
        // created, type, accounts, amounts), so the row walk can use fixed indexes. With the
        // expired flag this query alone is run, limited to dates before today.
        String expiredReminders = "SELECT date, " +
                    "id, " +
                    "0 AS created, " +
                    ITEM_TYPE_MARKER + " AS type, " +
                    "incomeAccount, " +
                    "outcomeAccount, " +
                    "income, " +
                    "outcome " +
                    "FROM `reminderMarker` " +
                    "WHERE state = 'planned' ";

        if (filter.expired) {
            expiredReminders += " AND date < '" + sqlToday + "'";
        }

        // Applies only when exactly one of showRequired and showUnrequired is set; a required
        // value of null counts as required. A non-empty requiredFilter also adds the tag join to
        // the queries below.
        if ((filter.showUnrequired && !filter.showRequired) || (!filter.showUnrequired && filter.showRequired)) {
            if (filter.showRequired) {
                requiredFilter += " AND (required = 'true' OR required IS NULL)";
            }
            if (filter.showUnrequired) {
                requiredFilter += " AND (required = 'false') ";
            }
        }

        String futureReminders = " ";
        if (includeFutureTransactions) {

            // Future markers start at today, or at a later fromDate, and end before toDate or else
            // 14 days ahead. Example with no dates: from today up to, but not including, today
            // plus 14 days.
            String reminderDateRange = " ";
            if (filter.fromDate != null || filter.toDate != null) {

                if (filter.fromDate != null && filter.fromDate.after(new Date())) {
                    reminderDateRange += " AND date >= '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.fromDate) + "' ";
                } else {
                    reminderDateRange += " AND date >= '" + ZenDate.format("_yyyy_-_MM_-_dd_", new Date()) + "' ";
                }

                if (filter.toDate != null) {
                    reminderDateRange += " AND date <  '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.toDate) + "' ";
                } else {
                    reminderDateRange += " AND date <  '" + ZenDate.format("_yyyy_-_MM_-_dd_", ZenDate.getDayWithOffset(14)) + "' ";
                }

            } else {
                reminderDateRange += "AND date >= '" + ZenDate.format("_yyyy_-_MM_-_dd_", new Date()) + "' " +
                        " AND date <  '" + ZenDate.format("_yyyy_-_MM_-_dd_", ZenDate.getDayWithOffset(14)) + "' ";
            }


            // Planned markers passed through the same account, type, merchant, payee, tag and
            // required fragments as transactions; they are joined with UNION ALL when
            // showFutureTransactions is set.
            futureReminders = "SELECT date, " +
                                    "`reminderMarker`.id, " +
                                    "0 AS created, " +
                                    ITEM_TYPE_MARKER + " AS type, " +
                                    "incomeAccount, " +
                                    "outcomeAccount, " +
                                    "income, " +
                                    "outcome , " +
                                    "tag " +
                                    "FROM `reminderMarker` " +
                                    "LEFT JOIN `merchant` " +
                                    "ON `reminderMarker`.merchant = `merchant`.id " +
                                    (!(requiredFilter.equals("")) ? " LEFT JOIN 'tag' ON 'reminderMarker'.tag = 'tag'.id " : "") +
                                    "WHERE state = 'planned' " +
                                    reminderDateRange +
                                    whereAccounts +
                                    whereTypes +
                                    whereMerchants +
                                    payeeFilter +
                                    whereTagsExclude +
                                    whereTagsInclude +
                                    requiredFilter;
        }

        HashMap<String, BigDecimal> accountBalances = new HashMap<String, BigDecimal>(0);
        Account account = null;

        Cursor cursor = null;

        // For a single filtered account, this pre-pass gives each of its transactions the account
        // balance just after it. The walk starts at the current balance and goes newest first,
        // undoing each row. Example: balance 100, a newer income of 30 gets 100 (then 70), an
        // older outcome of 20 gets 70 (then 90). With fromDate set, only rows from that date are
        // visited.
        if (filter.accounts.size() == 1) {
            account = Profile.getAccount(filter.accounts.iterator().next());

            assert (account != null);

            String sql = "SELECT id, " +
                                 "incomeAccount, " +
                                 "outcomeAccount, " +
                                 "income, " +
                                 "outcome " +
                        "from `transaction` " +
                        "WHERE state IS NULL " +
                        ((filter.fromDate != null) ? " AND date >= '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.fromDate) + "' " : "") +
                        " AND (incomeAccount = '" + account.id + "' OR outcomeAccount = '" + account.id + "') " +
                        "  ORDER BY date DESC, created DESC ";

            try {
                cursor = WorkWithDataBase.getDb().rawQuery(sql, null);

                if (cursor.moveToFirst()) {
                    accountBalances = new HashMap<String, BigDecimal>(cursor.getCount());

                    Transaction transaction = new Transaction();
                    BigDecimal balance = account.balance;

                    do {
                        transaction.id = ObjectTable.readCursor(String.class, cursor, 0);
                        transaction.incomeAccount = ObjectTable.readCursor(String.class, cursor, 1);
                        transaction.outcomeAccount = ObjectTable.readCursor(String.class, cursor, 2);
                        transaction.income = ObjectTable.readCursor(BigDecimal.class, cursor, 3);
                        transaction.outcome = ObjectTable.readCursor(BigDecimal.class, cursor, 4);

                        // The balance is stored before this row is undone, so it is the balance
                        // after the row. That is the figure
                        // MoneyOperationViewHolder.setAccountBalance receives.
                        accountBalances.put(transaction.id, balance);

                        if (transaction.incomeAccount.equals(account.id)) {
                            balance = balance.subtract(transaction.income);
                        }

                        if (transaction.outcomeAccount.equals(account.id)) {
                            balance = balance.add(transaction.outcome);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // With the expired flag, only overdue markers are listed; otherwise transactions with
        // every fragment applied, plus future markers when requested.
        String sqlTransactions = expiredReminders;

        if (!filter.expired) {
            sqlTransactions = "SELECT date, " +
                                      "`transaction`.id, " +
                                      "created, " +
                                      ITEM_TYPE_TRANSACTION + " AS type, " +
                                      "incomeAccount, " +
                                      "outcomeAccount, " +
                                      "income, " +
                                      "outcome, " +
                                      "tag " +
                                      "FROM `transaction` " +
                                      "LEFT JOIN `merchant` " +
                                      "ON `transaction`.merchant = `merchant`.id " +
                                      (!(requiredFilter.equals("")) ? " LEFT JOIN 'tag' ON 'transaction'.tag = 'tag'.id " : "") +
                                      "WHERE 1=1 AND state IS NULL " +
                                      whereIds +
                                      wherePeriods +
                                      whereTypes +
                                      whereAccounts +
                                      whereMerchants +
                                      payeeFilter +
                                      whereTagsExclude +
                                      whereTagsInclude +
                                      requiredFilter;
        }


        String sql = sqlTransactions +
                (includeFutureTransactions ? " UNION ALL " + futureReminders : " ") +
                orderSheme;

        cursor = null;
        Cursor cursorForReminders = null;

        try {
            cursor = WorkWithDataBase.getDb().rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                String date;

                Transaction transaction = new Transaction();
                BigDecimal[] sums = new BigDecimal[]{null, null};

                // i counts only the rows that are kept, so the keys in items run from 0 to n-1
                // with no gaps, as getItemCount and the adapter's index arithmetic require.
                int i = 0;
                do {
                    date = null;

                    if (!filter.expired && (data.todayPosition < 0)) {
                        date = cursor.getString(0);

                        if ((data.todayPosition < 0) && (date != null) && (date.compareTo(sqlToday) <= 0)) {
                            data.todayPosition = i;
                        }
                    }

                    transaction.id = ObjectTable.readCursor(String.class, cursor, 1);
                    transaction.incomeAccount = ObjectTable.readCursor(String.class, cursor, 4);
                    transaction.outcomeAccount = ObjectTable.readCursor(String.class, cursor, 5);

                    // The tag check needs the tag column (index 8) and drops rows that fail
                    // TransactionFilter.checkTags before their amounts are read.
                    if ((filter.tags.size() > 0) || (filter.excludeTags.size() > 0) || (filter.firstTags.size() > 0)) {
                        transaction.setTags(cursor.getString(8));

                        if (!TransactionFilter.checkTags(transaction, filter)) {
                            continue;
                        }
                    }

                    if (date == null) {
                        date = cursor.getString(0);
                    }

                    transaction.income = ObjectTable.readCursor(BigDecimal.class, cursor, 6);
                    transaction.outcome = ObjectTable.readCursor(BigDecimal.class, cursor, 7);

                    // Fills sums[0] (income side) and sums[1] (outcome side); a null entry means
                    // no amount on that side. Income or outcome filters drop rows missing their
                    // side, and the others add to the totals.
                    transaction.getSum(Profile.getUser().currency, filter, sums);

                    if ((filter.type.equals(MoneyObject.Direction.income) && (sums[0] == null)) ||
                                (filter.type.equals(MoneyObject.Direction.outcome) && (sums[1] == null))) {
                        continue;
                    }

                    if (sums[0] != null) {
                        data.totalIncome = data.totalIncome.add(sums[0]);
                    }

                    if (sums[1] != null) {
                        data.totalOutcome = data.totalOutcome.add(sums[1]);
                    }

                    Account outcomeAccount = Profile.getAccount(transaction.outcomeAccount);
                    Account incomeAccount = Profile.getAccount(transaction.incomeAccount);

                    // An account belongs to someone else when its role is set and differs from the
                    // current user's lid. Rows with both sides foreign, or with one side foreign
                    // and the other a debt account, are dropped.
                    boolean otherUserOutcomeAccount = ((outcomeAccount.role != null) && (!outcomeAccount.role.equals(Profile.getUser().lid)));
                    boolean otherUserIncomeAccount = ((incomeAccount.role != null) && (!incomeAccount.role.equals(Profile.getUser().lid)));

                    if (otherUserOutcomeAccount && otherUserIncomeAccount || otherUserOutcomeAccount && incomeAccount.hasType("debt") || otherUserIncomeAccount && outcomeAccount.hasType("debt")) {
                        continue;
                    }

                    Item item = new Item();

                    item.id = cursor.getString(1);
                    item.type = cursor.getInt(3);
                    item.position = i;
                    // The view type is computed here from the in-memory transaction, so binding
                    // does not need to load the object just to choose a layout. getId is also
                    // precomputed off the main thread.
                    item.viewType = Item.getItemViewType(item.type, transaction);
                    item.merchants = data.mMerchants;

                    if (accountBalances.containsKey(transaction.id)) {
                        item.accountBalance = accountBalances.get(transaction.id);
                        item.accountInstrument = account.getInstrument();
                    }

                    item.getId();

                    Date dateValue;

                    // A date that fails to parse becomes null; such rows get no header, and the
                    // position search steps over them.
                    try {
                        dateValue = (date != null) ? new Date(ZenDate.parse(date, "yyyy-MM-dd")) : null;
                        item.setDate(dateValue);
                    } catch (Exception e) {
                        item.setDate(null);
                    }

                    if (data.items == null) {
                        data.items = new SparseArray<>(cursor.getCount());
                    }

                    data.items.put(i, item);
                    i++;
                } while (cursor.moveToNext());

                // Runs only when the main query returned rows, so an empty result keeps markerFlag
                // false and items null.
                String sqlForRemindersCount =
                        "SELECT id " +
                                "FROM `reminderMarker` " +
                                "WHERE state = 'planned' ";
                if (filter.expired) {
                    sqlForRemindersCount += " AND date < '" + sqlToday + "'";
                }
                sqlForRemindersCount += " AND date > '" + ZenDate.format("_yyyy_-_MM_-_dd_", new Date()) + "' LIMIT 1";

                cursorForReminders = WorkWithDataBase.getDb().rawQuery(sqlForRemindersCount, null);
                data.setMarkerFlag(cursorForReminders.getCount() > 0);
            }
        } finally {
            // Closes the cursor unless a Data took it; this method never attaches it, so it is
            // closed here.
            if ((cursor != null) && (data.cursor == null)) {
                cursor.close();
            }

            if (cursorForReminders != null) {
                cursorForReminders.close();
            }
        }

        return (data);
    }

    /**
     * Builds a cursor-backed Data for an inclusive day range, where a null bound means open. On
     * success with rows, the open cursor is left in data.cursor and the caller must close it,
     * either through initItems or as reloadData does. limit is appended only when it is positive.
     */
    public Data fetchNotFilteredData(Date startDate, Date endDate, Integer limit) throws Exception {
        Data data = new Data();

        data.today = ZenDate.getDayWithOffset(new Date(), 0);

        String sqlToday = ZenDate.format("_yyyy_-_MM_-_dd_", data.today);

        // fetchFilteredData starts todayPosition at 0; here it starts at -1, and nothing in this
        // method updates it.
        data.todayPosition = -1;
        data.totalIncome = BigDecimal.ZERO;
        data.totalOutcome = BigDecimal.ZERO;

        String notificationPredicate = "";
        String wherePeriods = "";
        String whereAccounts = getNotFilteredAccountFilter();

        // Notifications are read only when the range covers today: the start is open or not after
        // today, and the end is open or not before today.
        if (((startDate == null) || (ZenDate.compareDate(startDate, new Date()) <= 0)) && ((endDate == null) || (ZenDate.compareDate(endDate, new Date()) >= 0))) {
            // The map query uses the plain predicate (no date, or dated today). The row query adds
            // the condition that a card was not already shown today, so such cards are still
            // computed into the map but do not appear as rows.
            notificationPredicate = "date IS NULL OR date = '" + sqlToday + "'";
            String notificationsQuery = "SELECT id, type, shown, message FROM `notification` WHERE " +
                    notificationPredicate;
            notificationPredicate = "(" + notificationPredicate + ") AND (shown IS NULL OR shown != '" + sqlToday + "')";

            Cursor cursor = null;

            try {
                cursor = WorkWithDataBase.getDb().rawQuery(notificationsQuery, null);

                while (cursor.moveToNext()) {
                    Notification notification = Notification.getNotification(ObjectTable.readCursor(String.class, cursor, 0), ObjectTable.readCursor(Integer.class, cursor, 1));

                    notification.shown = ObjectTable.readCursor(Date.class, cursor, 2);
                    notification.message = ObjectTable.readCursor(String.class, cursor, 3);

                    if (notification.shown != null) {
                        notification.shown = ZenDate.getDayWithOffset(notification.shown, 0);
                    }

                    final Item item = new Item();

                    item.id = notification.id;
                    item.type = notification.type;
                    item.object = notification;

                    if (data.notifications == null) {
                        // Filled on this background thread, then read on the main thread and from
                        // the late calculation callbacks below, hence the synchronized map.
                        data.notifications = Collections.synchronizedMap(new HashMap<Integer, Item>());
                    }

                    data.notifications.put(notification.type, item);

                    // Cards with a long calculation stay hidden until calculate() finishes in the
                    // background. The main-thread callback then resets the view type and refreshes
                    // the row, but only if this exact Item is still in the current snapshot; a
                    // reload may have replaced it. A row that was never indexed (position -1) gets
                    // a full refresh.
                    if (notification.hasLongCalculations()) {
                        notification.setShown(null);
                        item.viewType = 0; // hidden until the calculation is finished

                        DalreTra.runInBackground(new Runnable() {
                            public void run() {
                                notification.calculate();

                                DalreTra.runOnMainThread(new Runnable() {
                                    public void run() {
                                        item.viewType = -1;

                                        if ((mData != null) && (mData.notifications != null) && (mData.notifications.get(item.type) == item)) {
                                            if (item.position >= 0) {
                                                notifyItemChanged(item.position);
                                            } else {
                                                notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        notification.calculate();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Both bounds are inclusive here (<=), unlike the exclusive toDate of the filtered query.
        if ((startDate != null) || (endDate != null)) {
            if (startDate != null) {
                wherePeriods += " AND date >= '" + ZenDate.format("_yyyy_-_MM_-_dd_", startDate) + "' ";
            }

            if (endDate != null) {
                wherePeriods += " AND date <=  '" + ZenDate.format("_yyyy_-_MM_-_dd_", endDate) + "' ";
            }
        }

        // Notifications without a date are placed on today so they sort into today's group.
        String sqlNotifications = "SELECT COALESCE(date, '" + sqlToday + "') AS date, id, 0 AS created, type FROM `notification` WHERE " + notificationPredicate;

        // Transactions and planned markers under the same period and account fragments. When the
        // range covers today, the separator row (dated today, type -100, a fresh random UUID per
        // query, so its stable id changes on every load) and the notification rows are added as
        // well. Sorting by date DESC, type ASC, created DESC groups each day with the separator
        // first.
        String sql = "SELECT date, " +
                             "`transaction`.id, " +
                             "created, " +
                             ITEM_TYPE_TRANSACTION + " AS type " +
                             "FROM `transaction` " +
                             "WHERE 1=1 AND state IS NULL " +
                             wherePeriods + whereAccounts +

                             " UNION ALL SELECT " +
                             "date, " +
                             "id, " +
                             "0 AS created, " +
                             ITEM_TYPE_MARKER + " AS type " +
                             "FROM `reminderMarker` " +
                             "WHERE state = 'planned' " +
                             wherePeriods + whereAccounts +

                             ((((startDate != null) && (ZenDate.compareDate(startDate, new Date()) > 0)) || ((endDate != null) && (ZenDate.compareDate(endDate, new Date()) < 0))) ? "" :
                                      " UNION ALL SELECT " +
                                              "'" + sqlToday + "' AS date, " +
                                              "'" + UUID.randomUUID() + "', " +
                                              "0 AS created, " +
                                              ITEM_TYPE_ROCKET_SEPARATOR +
                                              " UNION ALL " +
                                              sqlNotifications) +

                             " ORDER BY date DESC, type ASC, created DESC " +
                             ((limit != null && limit > 0) ? (" LIMIT " + limit) : "");

        Cursor cursor = null;
        Cursor cursorForReminders = null;

        try {
            // The cursor is kept only when it has rows; an empty one is closed in finally and
            // data.cursor stays null.
            cursor = WorkWithDataBase.getDb().rawQuery(sql, null);
            if (cursor.moveToFirst())
                data.cursor = cursor;

            // Same probe as in fetchFilteredData: any planned marker dated after today sets
            // markerFlag.
            String sqlForRemindersCount =
                    "SELECT id " +
                            "FROM `reminderMarker` " +
                            "WHERE state = 'planned' " +
                            " AND date > '" + ZenDate.format("_yyyy_-_MM_-_dd_", new Date()) + "' LIMIT 1";

            cursorForReminders = WorkWithDataBase.getDb().rawQuery(sqlForRemindersCount, null);
            data.setMarkerFlag(cursorForReminders.getCount() > 0);

        } finally {
            if ((cursor != null) && (data.cursor == null)) {
                cursor.close();
            }
            if (cursorForReminders != null) {
                cursorForReminders.close();
            }
        }
        return (data);
    }

    /**
     * Builds an SQL list of escaped literals; for example, [a, b] gives ('a', 'b'). A length above
     * 1 means a value has been written, so the separator goes before every value but the first. An
     * empty collection gives "()", and a null value becomes 'null' through String.valueOf.
     */
    private static String sqlValueList(Collection<?> values) {
        StringBuilder builder = new StringBuilder("(");
        for (Object value : values) {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        return builder.append(")").toString();
    }

    /**
     * The any-direction form of the filtered account predicate, debt exclusion included. It
     * returns "" when Profile has no accounts string, which leaves the queries without an account
     * condition.
     */
    private String getNotFilteredAccountFilter() {
        String whereAccounts = "";
        String accounts = Profile.getUserAccountsString();

        if (accounts != null) {
            whereAccounts += "outcomeAccount IN " + accounts;
            whereAccounts += " OR ";
            whereAccounts += "incomeAccount IN " + accounts;

            String debtAccountId = Profile.getDebtAccountId();

            whereAccounts = " AND (" + whereAccounts + ") AND NOT (("
                                    + "incomeAccount  = '" + debtAccountId + "' AND NOT outcomeAccount IN " + accounts + ") OR ("
                                    + "outcomeAccount = '" + debtAccountId + "' AND NOT incomeAccount  IN " + accounts + ")) ";
        }
        return whereAccounts;
    }

    /**
     * Notification Items from the current snapshot, keyed by type; null when there is no data or
     * the data is filtered.
     */
    public Map<Integer, Item> getNotifications() {
        return (mData != null) ? mData.notifications : null;
    }

    public boolean hasMarkers() {
        return (mData != null) ? mData.hasMarker() : false;
    }

    public void setLastTopDate(Date date) {
        mLastTopDate = date;
    }

    public Date getLastTopDate() {
        return mLastTopDate;
    }

    /**
     * Sets the anchor for the next reload from the item at this index. The padding row and indexes
     * past the data have no date, which clears the anchor, and the next load is centred on today.
     */
    public void setLastDateByItemPosition(int position) {
        if (position >= 0 && mData != null && mData.items != null) {
            Item item = getItem(position);
            if (item == null || position == -1)
                mLastTopDate = null;
            else
                mLastTopDate = item.getDate();
        } else {
            mLastTopDate = null;
        }
    }

    /**
     * Builds the first window from two loads. The top load covers days newer than lastTopDate; the
     * bottom load covers lastTopDate and older days. Top items come first, then bottom items with
     * their keys continued; for example, 4 top items take 0..3 and 20 bottom items take 4..23.
     * today and markerFlag come from the top load when it exists.
     */
    private Data fetchNotFilteredData(Date lastTopDate) throws Exception {
        Date bottomDate = ZenDate.getDayWithOffset(lastTopDate, 1);

        // loadData ascending from lastTopDate+1: up to INITIAL_FETCH_TOP_LIMIT rows' worth of
        // whole days.
        Data topData = loadData(lastTopDate, false, INITIAL_FETCH_TOP_LIMIT);
        // loadData descending from the day after lastTopDate, so its upper bound is lastTopDate
        // itself.
        Data bottomData = loadData(bottomDate, true, INITIAL_FETCH_BOTTOM_LIMIT);

        Data resultData = topData;

        if (bottomData == null && topData == null) {
            resultData = null;
        } else if (topData == null) {
            resultData = bottomData;
        } else if (bottomData != null) {
            // add new items to existing data
            int initalSize = topData.items.size();
            // Notifications are read only by a load whose range covers today, so at most one side
            // normally has them; the top side's map wins.
            Map<Integer, Item> notifications = (topData.notifications != null) ? topData.notifications : bottomData.notifications;

            for (int i = 0; i < bottomData.items.size(); ++i) {
                topData.items.put(initalSize + i, bottomData.items.get(i));
            }

            topData.notifications = notifications;
            resultData = topData;
        }

        return resultData;
    }

    /**
     * Extends the unfiltered window while rows are bound. Position is an item index. The bottom
     * edge is checked first, and at most one direction starts per call.
     */
    public void fetchDataDynamically(final int position) throws Exception {

        if (!this.isFiltered() && this.mData != null && !this.mLoadingData) {

            // The snapshot at request time. Results are applied only if mData is still this object
            // and no reload is running; otherwise they are discarded, and the next reload resets
            // the states.
            final Data fData = this.mData;

            final long top = position;
            // Rows left below the bound index; for example, 40 items with index 37 leave 3, which
            // is below DYNAMIC_FETCH_BOTTOM_DELTA and starts a fetch.
            final long bottom = this.mData.items.size() - position;

            if (mStateLoadingOnBottom == STATE_READY && bottom < DYNAMIC_FETCH_BOTTOM_DELTA) {
                mStateLoadingOnBottom = STATE_FETCHING;

                // Keys run from 0 to n-1, so keyAt(size-1) is the last (oldest) row. Windows
                // always cover whole days, so the descending load resumes on the day before this
                // one.
                final Date startDate = mData.items.get(mData.items.keyAt(mData.items.size() - 1)).getDate();

                DalreTra.runInBackground(new Runnable() {

                    public void run() {
                        try {

                            final Data data = loadData(startDate, true, DYNAMIC_FETCH_LIMIT);

                            DalreTra.runOnMainThread(new Runnable() {

                                public void run() {
                                    if (fData == mData && !mLoadingData) {
                                        if (data != null && data.items.size() > 0) {
                                            if (mTodayItemPosition == null) {
                                                // Looks for today's row among the new rows and
                                                // converts the index to the place it will take after
                                                // the append; the loop keeps the last match.
                                                for (int i = 0; i < data.items.size(); i++) {
                                                    if (ZenDate.getIntervalInDays(data.items.get(i).getDate(), new Date()) == 0) {
                                                        mTodayItemPosition = (mData == null) ? i : mData.items.size() + i;
                                                    }
                                                }
                                            }
                                            if (mData == null)
                                                mData = data;
                                            else {
                                                SparseArray<Item> items = data.items;
                                                int count = mData.items.size();

                                                for (int i = 0; i < items.size(); i++)
                                                    mData.items.put(count + i, items.get(i));
                                            }

                                            // The first index of the appended block; it equals the
                                            // adapter position because this path runs only
                                            // unfiltered.
                                            int start = mData.items.size() - data.items.size();
                                            notifyItemRangeInserted(start, data.items.size());
                                            mStateLoadingOnBottom = STATE_READY;
                                        } else {
                                            // An empty result means there is nothing older; bottom
                                            // fetching stays off until the next reload.
                                            mStateLoadingOnBottom = STATE_FINISHED;
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) { /* non-fatal error */
                            // On error the bottom direction is re-armed, so a later bind can try
                            // again.
                            DalreTra.runOnMainThread(new Runnable() {
                                public void run() {
                                    if (fData == mData && !mLoadingData)
                                        mStateLoadingOnBottom = STATE_READY;
                                }
                            });
                        }
                    }
                });
            } else if (mStateLoadingOnTop == STATE_READY && top < DYNAMIC_FETCH_TOP_DELTA) {
                mStateLoadingOnTop = STATE_FETCHING;

                // The first (newest) row; the ascending load starts at the day after it.
                final Date startDate = mData.items.get(mData.items.keyAt(0)).getDate();

                DalreTra.runInBackground(new Runnable() {

                    public void run() {
                        try {
                            final Data data = loadData(startDate, false, DYNAMIC_FETCH_LIMIT);

                            DalreTra.runOnMainThread(new Runnable() {

                                public void run() {
                                    if (fData == mData && !mLoadingData) {
                                        if (data != null && data.items.size() > 0) {
                                            int count = data.items.size();

                                            if (mTodayItemPosition == null) {
                                                for (int i = 0; i < data.items.size(); i++) {
                                                    if (ZenDate.getIntervalInDays(data.items.get(i).getDate(), new Date()) == 0) {
                                                        mTodayItemPosition = i;
                                                    }
                                                }
                                            } else {
                                                // Prepending shifts the known today index down by
                                                // the number of new rows.
                                                mTodayItemPosition = mTodayItemPosition + data.items.size();
                                            }

                                            if (mData == null) {
                                                mData = data;
                                            } else {
                                                // Rebuilds the array: the new rows take keys
                                                // 0..count-1 and the old rows move up by count.
                                                // Example: 5 new and 40 old rows give old keys
                                                // 5..44. Only the items are merged; the new Data's
                                                // notifications and flags are dropped.
                                                SparseArray<Item> oldItems = mData.items;
                                                mData.items = data.items;

                                                for (int i = 0; i < oldItems.size(); i++)
                                                    mData.items.put(count + i, oldItems.get(i));
                                            }

                                            notifyItemRangeInserted(0, count);
                                            mStateLoadingOnTop = STATE_READY;
                                        } else {
                                            mStateLoadingOnTop = STATE_FINISHED;
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) { /* non-fatal error */
                            DalreTra.runOnMainThread(new Runnable() {
                                public void run() {
                                    if (fData == mData && !mLoadingData)
                                        mStateLoadingOnTop = STATE_READY;
                                }
                            });
                        }
                    }
                });
            }
        }
    }


    /**
     * Descending covers the day range [bound, date-1]; ascending covers [date+1, bound]. The bound
     * comes from getLastDateInDataBundle and is null when there are no rows that way, in which
     * case there is nothing to load. The result is materialized by initItems; a load with no rows
     * returns null.
     */
    private Data loadData(Date date, boolean isDescending, Integer limit) throws Exception {
        Date startDate;
        Date endDate;

        if (isDescending) {
            endDate = ZenDate.getDayWithOffset(date, -1);
            startDate = getLastDateInDataBundle(null, date, limit);
        } else {
            startDate = ZenDate.getDayWithOffset(date, 1);
            endDate = getLastDateInDataBundle(startDate, null, limit);
        }

        Data bundledData = null;

        // The second case covers a descending load that found no older rows while date is one day
        // from today by ZenDate.getIntervalInDays. It then loads from today to endDate, so today's
        // separator and notifications still appear when there are no dated rows.
        if ((startDate != null) && (endDate != null) || (ZenDate.getIntervalInDays(new Date(), date) == 1) && (startDate == null)) {
            Date dateStart = ((startDate == null) ? ZenDate.getDayWithOffset(new Date(), 0) : startDate);
            Data data = fetchNotFilteredData(dateStart, endDate, null);

            // Runs on the caller's background thread, so the cursor is read and closed before the
            // Data reaches the main thread.
            data.initItems();

            if (data.items != null && data.items.size() > 0) {
                bundledData = data;
            }
        }
        return bundledData;
    }

    /**
     * Returns the date of the last of up to {@code limit} records in the specified period
     *
     * @param limit     max records limit
     * @return date of the last fetched record, or null if there are none
     */

    private Date getLastDateInDataBundle(Date startDate, Date endDate, int limit) throws Exception {
        // With only a start, rows are ordered ascending from it; otherwise descending, with
        // endDate exclusive. The result is the date of the limit-th row, or of the last row if
        // there are fewer. Example: ascending from the 2nd with the 10th row on the 7th returns
        // the 7th, and loadData then loads the 2nd through the 7th inclusive, possibly more than
        // 10 rows.
        Date startDateThreshold = null;
        Cursor cursor = null;

        try {
            String orderDirection = "";
            String periodSql = "";

            if ((startDate != null) && (endDate == null)) {
                orderDirection = " ORDER BY date ASC ";
            } else {
                orderDirection = " ORDER BY date DESC ";
            }

            periodSql += ((startDate != null) ? " AND date >= '" + ZenDate.format("_yyyy_-_MM_-_dd_", startDate) + "' " : "");
            periodSql += ((endDate != null) ? " AND date < '" + ZenDate.format("_yyyy_-_MM_-_dd_", endDate) + "' " : "");
            periodSql += getNotFilteredAccountFilter();

            String lastRecordForPeriodSql =
                    "SELECT date" +
                            " FROM `transaction`" +
                            " WHERE state IS NULL " +
                            periodSql +
                            " UNION ALL SELECT date" +
                            " FROM `reminderMarker`" +
                            " WHERE state IS 'planned' " +
                            periodSql +
                            orderDirection +
                            " LIMIT " + String.valueOf(limit);

            cursor = WorkWithDataBase.getDb().rawQuery(lastRecordForPeriodSql, null);

            if (cursor.moveToLast()) {
                startDateThreshold = ObjectTable.readCursor(Date.class, cursor, 0);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return startDateThreshold;
    }
    // endregion
    // region RateUs

    private class RateUsViewHolder extends NotificationViewHolder<Notification.RateUsNotification> {
        private TextView mText;
        private TextView mNoButton;
        private TextView mYesButton;

        /**
         * A three-state card. In QUESTION, yes leads to RATE and no to REASON, both without
         * closing. RATE and REASON buttons act or decline, then store a timestamp and hide the
         * row. The card sits in the content_frame of a timeline header layout, not directly in the
         * list parent.
         */
        public RateUsViewHolder(ViewGroup parent, int frameId) {
            super(parent, frameId, R.layout.timeline_notification_rate_us);

            // Removes the click listener from the wrapping layout; the card reacts through its two
            // buttons.
            parent.setOnClickListener(null);

            mText = (TextView) itemView.findViewById(R.id.text_label);
            mNoButton = (TextView) itemView.findViewById(R.id.button_no);
            mYesButton = (TextView) itemView.findViewById(R.id.button_yes);

            mNoButton.setOnClickListener(new OnButtonClickListener(false));
            mYesButton.setOnClickListener(new OnButtonClickListener(true));
        }

        @Override
        public void setNotification(Notification.RateUsNotification notification, String header) {
            // Restores the stored state on each bind, because recycled holders may show another
            // state.
            super.setNotification(notification, header);
            setState(notification.state);
        }

        /**
         * Writes the state back into the notification so it survives rebinding, then sets the
         * texts for that state.
         */
        void setState(Notification.RateUsNotification.State state) {
            mNotification.state = state;

            if (state == Notification.RateUsNotification.State.QUESTION) {
                mText.setText(ZenUtils.getString(R.string.timeline_rate_us_question));
                mNoButton.setText(ZenUtils.getString(R.string.timeline_rate_us_question_no));
                mYesButton.setText(ZenUtils.getString(R.string.timeline_rate_us_question_yes));
            } else if (state == Notification.RateUsNotification.State.RATE) {
                mText.setText(ZenUtils.getString(R.string.timeline_rate_us_rate));
                mNoButton.setText(ZenUtils.getString(R.string.timeline_rate_us_no));
                mYesButton.setText(ZenUtils.getString(R.string.timeline_rate_us_yes));
            } else if (state == Notification.RateUsNotification.State.REASON) {
                mText.setText(ZenUtils.getString(R.string.timeline_rate_us_reason));
                mNoButton.setText(ZenUtils.getString(R.string.timeline_rate_us_no));
                mYesButton.setText(ZenUtils.getString(R.string.timeline_rate_us_yes));
            }
        }

        class OnButtonClickListener implements View.OnClickListener {
            private boolean mIsPositive;

            public OnButtonClickListener(boolean isPositive) {
                mIsPositive = isPositive;
            }

            @Override
            public void onClick(View view) {
                // Two QUESTION transitions return early and keep the card. Every other path falls
                // through to store the timestamp and hide the row.
                Notification.RateUsNotification.State state = mNotification.state;

                if (mIsPositive) {
                    if (state == Notification.RateUsNotification.State.QUESTION) {
                        setState(Notification.RateUsNotification.State.RATE);
                        DalreTra.reportEvent("Rateus_suggest", "Clicked", "doyoulike_yes");
                        return;
                    } else if (state == Notification.RateUsNotification.State.RATE) {
                        // Opens the app's store page through the market scheme and, if no app
                        // handles it, through the web store address instead.
                        ZenActivity activity = DalreTra.getCurrentActivity();
                        String packageName = DalreTra.getCurrentActivity().getPackageName();

                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                        DalreTra.reportEvent("Rateus_suggest", "Clicked", "rateus_ok");
                    } else if (state == Notification.RateUsNotification.State.REASON) {
                        // Opens a Helpshift support conversation in the current activity.
                        Support.showConversation(DalreTra.getCurrentActivity());
                        DalreTra.reportEvent("Rateus_suggest", "Clicked", "tellwhy_ok");
                    }
                } else {
                    if (state == Notification.RateUsNotification.State.QUESTION) {
                        setState(Notification.RateUsNotification.State.REASON);
                        DalreTra.reportEvent("Rateus_suggest", "Clicked", "doyoulike_no");
                        return;
                    } else if (state == Notification.RateUsNotification.State.RATE) {
                        DalreTra.reportEvent("Rateus_suggest", "Clicked", "rateus_later");
                    } else {
                        DalreTra.reportEvent("Rateus_suggest", "Clicked", "tellwhy_later");
                    }
                }

                // Stores the later of now and paymentTimestamp + 1; for example, a payment
                // timestamp ahead of now stores that timestamp plus 1.
                DalreTra.getSettings().edit()
                        .putLong("RATE_US_TIMESTAMP_KEY",
                                 Math.max(mNotification.paymentTimestamp + 1, new Date().getTime()))
                        .apply();

                // Hides the row by setting view type 0 and rebinding it. Notifications appear only
                // in unfiltered data, where the adapter position and the item index are the same.
                int position = getAdapterPosition();
                Item item = getItem(position);

                if (item != null) {
                    item.viewType = 0;
                    notifyItemChanged(position);
                }
            }
        }
    }
    // endregion
    // region UnrecodnizedViewHolder ---------

    private class UnrecognizedViewHolder extends NotificationViewHolder<Notification.UnrecognizedNotification> {
        public TextView actionLabel;
        public ImageView cross;
        private ArrayList<SMS> mSmsArray = null;

        /**
         * Uses the imported-notification layout. The cross records the parse date and hides the
         * row without parsing.
         */
        public UnrecognizedViewHolder(ViewGroup parent) {
            super(ZenUtils.inflateLayout(R.layout.timeline_notification_imported, parent));

            actionLabel = (TextView) itemView.findViewById(R.id.action_label);
            cross = (ImageView) itemView.findViewById(R.id.cross);

            cross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Profile.setLastUnrecognizedSmsParsingDate(new Date());
                    if (getItem(getAdapterPosition()) != null) {
                        getItem(getAdapterPosition()).setViewType(0);
                        notifyItemChanged(getAdapterPosition());
                    }


                }
            });
        }

        @Override
        public void setNotification(Notification.UnrecognizedNotification notification, String header) {
            super.setNotification(notification, header);

            // The count followed by the plural form from timeline_unrecognized_plurals, chosen by
            // ZenUtils.getLocalizedCountString.
            String text = notification.count + " " + ZenUtils.getLocalizedCountString(notification.count, R.array.timeline_unrecognized_plurals);

            mTextLabel.setText(text);

            actionLabel.setText(ZenUtils.getString(R.string.notification_parse));
            // Keeps the SMS list from this bind for onClick.
            mSmsArray = notification.smsArray;
        }

        @Override
        protected void onClick() {

            // Parsing runs on the SMS parser handler's thread. The parse date on the last line is
            // recorded right after posting, before the parsing finishes.
            SMSService.getParserHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Per-account balances after each parsed SMS, threaded through
                        // SMSParser.parse and the balance updates. After the loop it is compared
                        // with the stored balances to create correction transactions.
                        Map<String, BigDecimal> balanceCache = new HashMap<>();
                        ArrayList<Transaction> transactions = new ArrayList<>();

                        if (mSmsArray != null) {
                            for (SMS sms : mSmsArray) {
                                Transaction[] result = null;
                                Account correctionAccount = null;

                                try {
                                    // A parse failure is reported and the SMS is left untouched
                                    // (not marked parsed); the loop goes on.
                                    result = SMSParser.parse(sms, null, balanceCache, null);
                                } catch (Exception e) {
                                    DalreTra.reportException(e);
                                }

                                if (result != null) {
                                    ObjectTable.SaveEvent event = new ObjectTable.SaveEvent();

                                    for (Transaction transaction : result) {
                                        if (transaction.id == null) {
                                            // A balance correction is a new row with no bank ids,
                                            // the same account on both sides, and only the
                                            // correction tag.
                                            boolean isCorrection = (transaction.incomeBankID == null) && (transaction.outcomeBankID == null) &&
                                                                           (transaction.incomeAccount.equals(transaction.outcomeAccount)) &&
                                                                           (transaction.tag.size() == 1) && transaction.tag.contains(Profile.getCorrectionTagId());

                                            if (isCorrection) {
                                                SQLiteDatabase database = WorkWithDataBase.getDb();
                                                ContentValues correction = null;

                                                try {
                                                    String where;
                                                    // Net effect of the later corrections being removed,
                                                    // as outcome minus income. Example: removed rows
                                                    // with income 50 and outcome 20 give -30, which is
                                                    // applied to the cache and to the account.
                                                    BigDecimal correctedSum = BigDecimal.ZERO;

                                                    if (correctionAccount == null) {
                                                        correctionAccount = Profile.getAccount(transaction.incomeAccount);
                                                    }

                                                    final String transactionDate = ZenDate.format("_yyyy_-_MM_-_dd_", transaction.date);

                                                    // The arguments follow the placeholders in order:
                                                    // account, correction tag, date for date >, date for
                                                    // date =, created. Together they select same-account
                                                    // correction rows later than this one.
                                                    String[] args = new String[]{(transaction.incomeAccount),
                                                                                        Profile.getCorrectionTagId(),
                                                                                        transactionDate,
                                                                                        transactionDate,
                                                                                        String.valueOf(transaction.created)};

                                                    where = "WHERE state IS NULL AND incomeAccount = outcomeAccount AND " +
                                                                        "incomeAccount = ? AND tag = ? AND " +
                                                                        "(date > ? OR " +
                                                                        "(date = ? AND created > ?))";

                                                    Cursor cursor = null;

                                                    try {
                                                        String sql = "SELECT id, income, outcome FROM `transaction` " + where;
                                                        cursor = database.rawQuery(sql, args);

                                                        while (cursor.moveToNext()) {
                                                            BigDecimal income = ObjectTable.readCursor(BigDecimal.class, cursor, 1);
                                                            BigDecimal outcome = ObjectTable.readCursor(BigDecimal.class, cursor, 2);

                                                            if (income != null) {
                                                                correctedSum = correctedSum.subtract(income);
                                                            }

                                                            if (outcome != null) {
                                                                correctedSum = correctedSum.add(outcome);
                                                            }

                                                            String id = cursor.getString(0);

                                                            if (id != null) {
                                                                // The database transaction is opened lazily on the
                                                                // first matching row, and correction doubles as the
                                                                // flag that one is open. Each removed id is recorded
                                                                // in the deletion table under the transaction object
                                                                // name.
                                                                if (correction == null) {
                                                                    correction = new ContentValues();
                                                                    correction.put("object", ObjectTable.getClassTable(Transaction.class));
                                                                    correction.put("stamp", ZenDate.getUnixTimestamp());
                                                                    database.beginTransaction();
                                                                }

                                                                correction.put("object_id", id);
                                                                database.insert("deletion", null, correction);
                                                            }
                                                        }
                                                    } finally {
                                                        if (cursor != null) {
                                                            cursor.close();
                                                        }
                                                    }

                                                    // The DELETE runs and the transaction is marked
                                                    // successful only after every deletion row is
                                                    // written. An exception before that rolls back the
                                                    // deletion rows and the DELETE together.
                                                    if (correction != null) {
                                                        String sql = "DELETE FROM `transaction` " + where;
                                                        database.execSQL(sql, args);
                                                        database.setTransactionSuccessful();
                                                        Account.updateBalanceCache(balanceCache, correctionAccount.id, correctedSum);
                                                        correctionAccount.updateBalance(correctedSum);
                                                    }
                                                } catch (Exception e) {
                                                    DalreTra.reportException(e);
                                                } finally {
                                                    // endTransaction runs only when beginTransaction
                                                    // ran.
                                                    if (correction != null)
                                                        database.endTransaction();
                                                }
                                            }
                                            transaction.changed = ZenDate.getUnixTimestamp();

                                            if (isCorrection) {             // Ignore corrections
                                                // Corrections are not saved. Their net income minus
                                                // outcome goes into the cache, so later rows and the
                                                // final correction pass see the corrected balance.
                                                Account.updateBalanceCache(balanceCache, correctionAccount.id, transaction.income.subtract(transaction.outcome));
                                            } else if (transaction.save(event)) {
                                                transactions.add(transaction);
                                                Account.updateBalance(transaction, false, false, event, balanceCache);
                                            }
                                        }
                                    }

                                    // Saved objects are announced on the event bus once per SMS.
                                    if (event.hasObjects())
                                        DalreTra.getEventBus().post(event);

                                    // Marks the SMS as parsed and links it to the id of the last
                                    // transaction in the result.
                                    sms.parsed = 1;
                                    sms.transaction = result[result.length - 1].id;
                                }
                            }
                        }

                        // For each account touched, writes one correction for the gap between the
                        // cached and the stored balance. Transaction.getCorrection may return
                        // null, and then nothing is saved.
                        for (String accountId : balanceCache.keySet()) {
                            Account account = Profile.getAccount(accountId);

                            if (account != null) {
                                Date date = null;
                                Long created = ZenDate.getUnixTimestamp();
                                BigDecimal balance = balanceCache.get(accountId);
                                BigDecimal delta = balance.subtract(account.getBalance());

                                // Places the correction on the date of the first saved
                                // same-account transaction for this account, with created set 10
                                // earlier so it sorts just before that transaction. Without such a
                                // transaction the date is null and created is now.
                                for (Transaction transaction : transactions) {
                                    if ((transaction.incomeAccount.equals(transaction.outcomeAccount)) && (account.id.equals(transaction.incomeAccount))) {
                                        date = transaction.date;
                                        created = transaction.created - 10; // place the correction just before this transaction
                                        break;
                                    }
                                }

                                Transaction correction = Transaction.getCorrection(account.id, date, delta);

                                if (correction != null) {
                                    correction.created = created;
                                    correction.save();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Rethrows any Throwable from run() unchecked through the generic cast
                        // below, so it leaves the handler's Runnable as is.
                        throw sneakyThrow(e);
                    }
                }

                // rethrows checked exceptions without declaring them
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            });
            Profile.setLastUnrecognizedSmsParsingDate(new Date());
        }
    }
    // endregion
    // region ImportedViewHolder ---------

    private class ImportedViewHolder extends NotificationViewHolder<Notification.ImportedNotification> {
        /**
         * Shows how many transactions were imported. Its action filters the list to exactly those
         * ids.
         */
        public TextView actionLabel;
        public ImageView cross;
        private Set<String> mIds;
        private Spannable mSpanned;
        /**
         * Last count shown; the texts are rebuilt only when the id count changes.
         */
        private int mCount = -1;

        public ImportedViewHolder(ViewGroup parent) {
            super(ZenUtils.inflateLayout(R.layout.timeline_notification_imported, parent));

            actionLabel = (TextView) itemView.findViewById(R.id.action_label);
            cross = (ImageView) itemView.findViewById(R.id.cross);

            // The cross runs the base onClick, then hides the row.
            cross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImportedViewHolder.super.onClick();
                    if (getItem(ImportedViewHolder.this.getAdapterPosition()) != null) {
                        TimelineAdapter.this.getItem(ImportedViewHolder.this.getAdapterPosition()).setViewType(0);
                        TimelineAdapter.this.notifyItemChanged(ImportedViewHolder.this.getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public void setNotification(Notification.ImportedNotification notification, String header) {
            super.setNotification(notification, header);

            mIds = notification.ids;
            if (mCount != notification.ids.size()) {
                mCount = notification.ids.size();

                String text = ZenUtils.getString(R.string.timeline_newTransaction, mCount);
                mTextLabel.setText(text);

                actionLabel.setText(ZenUtils.getString(R.string.notification_show));
            }
        }

        @Override
        protected void onClick() {
            // Asks the delegate to show a filter containing only the imported ids; isFiltered() is
            // true for it because ids is non-empty.
            TransactionFilter filter = new TransactionFilter();
            TransactionFilter.Filterable delegate = getFilterDelegate();

            filter.ids = mIds;

            if (delegate != null) {
                delegate.setFilter(filter);
            }

            super.onClick();
        }
    }
    //endregion
    // region PlaceholderViewHolder ---------

    private class ExpiredViewHolder extends NotificationViewHolder {
        /**
         * Shows the overdue count in message, computed by calculate(). Its click asks for the
         * expired filter, which makes fetchFilteredData list only planned markers dated before
         * today.
         */
        public ExpiredViewHolder(ViewGroup parent) {
            super(ZenUtils.inflateLayout(R.layout.timeline_notification_expired, parent));
        }

        @Override
        public void setNotification(Notification notification, String header) {
            super.setNotification(notification, header);
            // The count of overdue planned rows, from calculate().
            mTextLabel.setText(notification.message);
        }

        @Override
        protected void onClick() {
            TransactionFilter filter = new TransactionFilter();
            TransactionFilter.Filterable delegate = getFilterDelegate();

            filter.expired = true;

            if (delegate != null) {
                delegate.setFilter(filter);
            }

            super.onClick();
        }
    }

    private class RocketSeparatorViewHolder extends RecyclerView.ViewHolder {

        /**
         * Bound in onBindViewHolder from markerFlag.
         */
        public TextView titleTextView;
        public ViewGroup rocketLayout;

        public RocketSeparatorViewHolder(ViewGroup parent) {
            super(ZenUtils.inflateLayout(R.layout.timeline_rocket_separator, parent));
            titleTextView = (TextView) itemView.findViewById(R.id.title);
            rocketLayout = (ViewGroup) itemView.findViewById(R.id.rocket_layout);
        }
    }
    // endregion
    // region PaddingViewHolder --------------

    private class PaddingViewHolder extends RecyclerView.ViewHolder {
        /**
         * The trailing row that TimelineAdapter.getItem creates at the index past the last item;
         * it has nothing to bind.
         */
        public PaddingViewHolder(ViewGroup parent) {
            super(ZenUtils.inflateLayout(R.layout.timeline_padding_view, parent));
        }
    }
    // endregion
    // region WizardViewHolder --------------

    private class WizardViewHolder extends NotificationViewHolder<WizardNotification> {
        /**
         * These field initializers run after the super constructor returns, so itemView is already
         * set.
         */
        private TextView mDetailTextLabel = (TextView) itemView.findViewById(R.id.detail_text_label);
        private ImageView mCloseButton = (ImageView) itemView.findViewById(R.id.close_button);

        public WizardViewHolder(ViewGroup parent) {
            super(ZenUtils.inflateLayout(R.layout.timeline_notification_wizard, parent));
            // Deletes the notification, then hides the row. Exceptions are swallowed, so a failed
            // delete leaves the card on screen.
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mNotification.deleteNow();
                        onSwiped();
                    } catch (Exception ignored) { }
                }
            });
        }

        @Override
        public void onSwiped() {
            // Hides this row. If it was showing a full-height date header, the next visible row is
            // rebound too, because the group's header may now have to move to it.
            int position = getAdapterPosition();

            TimelineAdapter.this.getItem(position).setViewType(0);

            if (header != null && header.getVisibility() == View.VISIBLE && headerLabel.getLayoutParams().height == HEADER_TITLE_MAX_HEIGHT) {
                for (int i = position + 1; i < TimelineAdapter.this.getItemCount(); i++) {
                    Item nextItem = TimelineAdapter.this.getItem(i);
                    if (nextItem != null && nextItem.viewType != 0) {
                        TimelineAdapter.this.notifyItemChanged(i);
                        break;
                    }
                }
            }
            TimelineAdapter.this.notifyItemChanged(position);
        }

        @Override
        public void setNotification(WizardNotification notification, String header) {
            super.setNotification(notification, header);

            // The type picks the texts; any other type routed to this holder gets the users texts.
            if (notification.type == Notification.TYPE_WIZARD_ACCOUNTS) {
                mTextLabel.setText(R.string.timeline_wizardAccountsTitle);
                mDetailTextLabel.setText(R.string.timeline_wizardAccountsDetails);
            } else if (notification.type == Notification.TYPE_WIZARD_ACTUALIZATION) {
                mTextLabel.setText(R.string.timeline_wizardActualizationTitle);
                mDetailTextLabel.setText(R.string.timeline_wizardActualizationDetails);
            } else if (notification.type == Notification.TYPE_WIZARD_TRANSACTIONS) {
                mTextLabel.setText(R.string.timeline_wizardTransactionTitle);
                mDetailTextLabel.setText(R.string.timeline_wizardTransactionDetails);
            } else if (notification.type == Notification.TYPE_WIZARD_PLANNED) {
                mTextLabel.setText(R.string.timeline_wizardPlannedTitle);
                mDetailTextLabel.setText(R.string.timeline_wizardPlannedDetails);
            } else {
                mTextLabel.setText(R.string.timeline_wizardUsersTitle);
                mDetailTextLabel.setText(R.string.timeline_wizardUsersDetails);
            }

            // Runs after onBindViewHolder set the height, so a completed wizard stays collapsed
            // even when the other checks would expand it.
            if (notification.completed) {
                itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
        }

        @Override
        protected void onClick() {
            // Each wizard type starts its own flow: a new card account, the balance correction
            // screen, a new transaction, the add-user dialog in settings, or otherwise a new
            // planned income.
            if (mNotification.type == Notification.TYPE_WIZARD_ACCOUNTS) {
                DalreTra.reportEvent("Notifications", "wizard_add_account", null);

                EditAccountFragment.EditEvent event = new EditAccountFragment.EditEvent();
                event.object = new Account();
                ((Account) event.object).type = "ccard";
                getActivity().startActivityForResult(EditActivity.getIntent(getActivity(), event), EditActivity.REQUEST_CODE);
            } else if (mNotification.type == Notification.TYPE_WIZARD_ACTUALIZATION) {
                DalreTra.reportEvent("Notifications", "wizard_actualization", null);

                Intent intent = new Intent(getActivity(), AccountCorrectionActivity.class);
                intent.putExtra("START_BALANCE_CORRECTION", true);
                getActivity().startActivity(intent);
            } else if (mNotification.type == Notification.TYPE_WIZARD_TRANSACTIONS) {
                DalreTra.reportEvent("Notifications", "wizard_transactions", null);
                EditTransactionFragment.EditEvent event = new EditTransactionFragment.EditEvent();
                getActivity().startActivityForResult(EditActivity.getIntent(getActivity(), event), EditActivity.REQUEST_CODE);
            } else if (mNotification.type == Notification.TYPE_WIZARD_USERS) {
                DalreTra.reportEvent("Notifications", "wizard_add_user", null);
                // Switches to the settings fragment and shows the add-user dialog 250 ms after the
                // fragment is delivered.
                getActivity().selectMenuItem(SettingsFragment.class, new Processor<SettingsFragment>() {
                    @Override
                    public void onNext(final SettingsFragment value) {
                        DalreTra.getMainThreadHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                value.showAddUserDialog();
                            }
                        }, 250);
                    }
                });
            } else {
                startPlannedIncomeActivity();
            }
        }
    }
    // endregion
    // region WizardImportViewHolder --------

    private class WizardImportViewHolder extends NotificationViewHolder<WizardNotification.ImportNotification> {
        /**
         * Import wizard card. The detail text highlights the "more" phrase and opens a Helpshift
         * FAQ entry. The close button deletes the card and reloads everything, because its
         * presence is what collapses the other wizard cards.
         */
        private ViewGroup mLayout;
        private ImageView mCloseButton;

        public WizardImportViewHolder(ViewGroup parent) {
            super(ZenUtils.inflateLayout(R.layout.timeline_notification_wizard_import, parent));

            mLayout = (ViewGroup) itemView.findViewById(R.id.buttons_layout);

            ((TextView) itemView.findViewById(R.id.text_label)).setText(R.string.timeline_wizard_import_title);

            TextView detailTextLabel = (TextView) itemView.findViewById(R.id.detail_text_label);

            String clickSequence = ZenUtils.getString(R.string.timeline_wizard_import_detail_more);
            String importDetail = ZenUtils.getString(R.string.timeline_wizard_import_detail);
            // The span indexes come from the raw string, but they are applied to the HTML-parsed
            // text. They match only if parsing leaves the characters before the phrase in place,
            // and the detail string must contain the phrase.
            int startIndex = importDetail.indexOf(clickSequence);
            int endIndex = startIndex + clickSequence.length();
            Spannable spannable = new SpannableString(Html.fromHtml(ZenUtils.getString(R.string.timeline_wizard_import_detail)));
            ForegroundColorSpan fcs = new ForegroundColorSpan(ZenUtils.getColor(R.color.blue));
            spannable.setSpan(fcs, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            detailTextLabel.setText(spannable);
            detailTextLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Support.showSingleFAQ(getActivity(), "18");
                }
            });

            mCloseButton = (ImageView) itemView.findViewById(R.id.close_button);

            // A full reload is needed rather than a single-row change: onBindViewHolder collapses
            // the other wizard cards only while this type is in the snapshot's notifications.
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mNotification.deleteNow();
                        reloadData(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    } catch (Exception ignored) { }
                }
            });
        }

        @Override
        public void setNotification(WizardNotification.ImportNotification notification, String header) {
            super.setNotification(notification, header);

            // The buttons are rebuilt on each bind, one per company, because recycled holders
            // carry the previous card's buttons.
            mLayout.removeAllViews();

            if (notification.companies != null) {
                for (final Map.Entry<Long, Company> entry : notification.companies.entrySet()) {
                    TextView textView = (TextView) ZenUtils.inflateLayout(R.layout.timeline_notification_wizard_button, mLayout);

                    textView.setText(entry.getValue().title);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PluginConnectionActivity.class);
                            // Opens the plugin connection screen for the company key from the
                            // notification's map.
                            intent.putExtra("EXTRA_COMPANY_ID", entry.getKey());
                            getActivity().startActivity(intent);
                        }
                    });
                    mLayout.addView(textView);
                }
            }
        }
    }
    // endregion
    // region WizardImportSMSViewHolder

    private class WizardImportSMSViewHolder extends NotificationViewHolder<WizardNotification.ImportSMSNotification> {
        private final ViewGroup mLayout;
        private ImageView mCloseButton;

        public WizardImportSMSViewHolder(ViewGroup parent) {
            // SMS import wizard card sharing the import layout. It offers an all-companies button
            // and one per company, each opening SMSDialogFragment with setShowsDialog(false); a
            // failed show is ignored.
            super(ZenUtils.inflateLayout(R.layout.timeline_notification_wizard_import, parent));

            mLayout = (ViewGroup) itemView.findViewById(R.id.buttons_layout);

            ((TextView) itemView.findViewById(R.id.text_label)).setText(R.string.timeline_wizard_import_sms_title);
            ((TextView) itemView.findViewById(R.id.detail_text_label)).setText(R.string.timeline_wizard_import_sms_detail);

            mCloseButton = (ImageView) itemView.findViewById(R.id.close_button);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mNotification.deleteNow();
                        reloadData(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    } catch (Exception ignored) { }
                }
            });
        }

        @Override
        public void setNotification(WizardNotification.ImportSMSNotification notification, String header) {
            super.setNotification(notification, header);

            // Rebuilt on each bind; the all-companies button always comes first.
            mLayout.removeAllViews();

            TextView textView = (TextView) ZenUtils.inflateLayout(R.layout.timeline_notification_wizard_button, mLayout);

            textView.setText(R.string.timeline_wizard_all);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    SMSDialogFragment smsDialogFragment = new SMSDialogFragment();
                    smsDialogFragment.setShowsDialog(false);
                    smsDialogFragment.setCancelable(true);
                    try {
                        smsDialogFragment.show(fm, null);
                    } catch (Exception ignored) { }
                }
            });
            mLayout.addView(textView);

            if (notification.companies != null && notification.companies.size() > 0) {
                for (final Map.Entry<Long, Company> entry : notification.companies.entrySet()) {
                    textView = (TextView) ZenUtils.inflateLayout(R.layout.timeline_notification_wizard_button, mLayout);

                    textView.setText(entry.getValue().title);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            SMSDialogFragment smsDialogFragment = new SMSDialogFragment();
                            Bundle args = new Bundle();
                            // Passes the company key so the SMS dialog works on that company's
                            // messages.
                            args.putLong("COMPANY_ID", entry.getKey());
                            smsDialogFragment.setArguments(args);
                            smsDialogFragment.setShowsDialog(false);
                            smsDialogFragment.setCancelable(true);
                            try {
                                smsDialogFragment.show(fm, null);
                            } catch (Exception ignored) { }
                        }
                    });
                    mLayout.addView(textView);
                }
            } else {
                // When the notification lists no companies, it is deleted while the card is being
                // bound.
                mNotification.delete();
            }
        }
    }
    // endregion
}
