/*
 * Shows the user's accounts as a list with two fixed rows on top (a bank-connections block and a
 * mode picker), followed by account, payee, header and archive-toggle rows, and mirrors the report
 * totals in the activity toolbar. The fragment owns an AccountAdapter and asks it to reload
 * whenever an account event arrives; the adapter hands back the balance, have and available sums
 * through a callback, and these feed the toolbar labels. Sync events from the event bus pass
 * through a static PublishSubject to every connection row, which toggles its own progress
 * indicator. Connection rows are also reloaded from the database on an IO thread and redrawn on
 * the main thread. The report button opens an AccountReportFragment with a circular reveal, and
 * mHideReport holds the way to close it again on back or pause. The list mode, toolbar mode,
 * connection-block visibility and expansion are kept in DalreTra settings.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.Space;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import de.greenrobot.event.EventBusException;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.activities.PluginConnectionActivity;
import ru.dalretra.android.activities.ToolbarActivity;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.holders.ListHeaderViewHolder;
import ru.dalretra.android.holders.ListItemViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.Processor;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.widget.TextView;
import ru.dalretra.android.zenplugin.ZenPlugin.SyncEvent;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class AccountListFragment extends ZenFragment {
    /**
     * Also used as the tag of the timeline filter event posted when a row is tapped, so the
     * receiver can tell where the filter came from.
     */
    public static final String TAG = "ru.dalretra.android.AccountListFragment";

    /**
     * Settings key for the adapter's in-balance mode; true shows only in-balance accounts, and a
     * missing value reads as true.
     */
    public static final String ACCOUNT_LIST_MODE_KEY = "accountListModeKey";
    /**
     * Settings key for the toolbar mode: true shows the have/available container and false the
     * balance container, with true as the default.
     */
    public static final String TOOLBAR_HAVE_MODE_KEY = "toolbarHaveModeKey";
    /**
     * Request code for PluginConnectionActivity; when that activity returns, onActivityResult
     * reloads the connections.
     */
    private static final int REQUEST_CODE_PLUGIN_CONNECTION = 0;
    /**
     * Settings key for whether the connections block is shown while there are no connections; the
     * block's close-hint button sets it to false.
     */
    private static final String SETTINGS_ACCOUNTS_LIST_ENABLE_CONNECTIONS_LIST = "SETTINGS_ACCOUNTS_LIST_ENABLE_CONNECTIONS_LIST";
    private static final Interpolator ANIMATION_INTERPOLATOR = new DecelerateInterpolator();
    /**
     * Static, so that every connection row holder, from any adapter, listens to one stream;
     * onEvent pushes each bus SyncEvent into it.
     */
    private static final PublishSubject<SyncEvent> mSyncEventEmitter = PublishSubject.create();
    /**
     * Holds one subscription per current connection row. Because it is static, onDestroy of any
     * instance unsubscribes and clears all of them.
     */
    private static final List<Subscription> mSubscriptions = new ArrayList<>();

    protected ListView mList;
    protected AccountAdapter mAdapter;
    protected View mMenuPopup;
    protected MenuItem mPlusItem;
    protected View mBalanceContainer;
    protected TextView mBalanceLabel;
    protected View mHaveContainer;
    protected TextView mHaveLabel;
    protected View mAvailableContainer;
    protected TextView mAvailableLabel;
    /**
     * Closes the open report: onNext(true) plays a reverse reveal first, onNext(false) removes the
     * report at once. It is null when no report is open, and onPause and onBackPressed null it
     * after use.
     */
    private Processor<Boolean> mHideReport;

    @SuppressWarnings("unused")
    public void onEventMainThread(DalreTra.Event event) {
        // Only account changes cause a reload; events with other codes are ignored here.
        switch (event.code) {
            case Account.EVENT_CODE:
                reloadData();
                break;
        }
    }

    /**
     * A status of STATUS_STARTED shows progress on matching rows, since syncPluginConnection posts it before a
     * sync starts. Any other status also triggers a reload of the connection list.
     */
    @SuppressWarnings("unused")
    public void onEvent(SyncEvent event) {
        mSyncEventEmitter.onNext(event);

        if (event.status != SyncEvent.STATUS_STARTED)
            updateConnections();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        // An EventBusException from register is swallowed, so the adapter is still built and
        // loaded.
        try {
            DalreTra.getEventBus().register(this);
        } catch (EventBusException ignored) {
        }
        mAdapter = new AccountAdapter(getActivity());
        // The adapter asks for activities through this listener. Only PluginConnectionActivity is
        // handled, and it is started for a result so that onActivityResult refreshes the
        // connections afterwards.
        mAdapter.setOnStartActivityListener((cls, extras) -> {
            if (cls.equals(PluginConnectionActivity.class)) {
                Intent intent = new Intent(getContext(), PluginConnectionActivity.class);
                if (extras != null)
                    intent.putExtras(extras);

                startActivityForResult(intent, REQUEST_CODE_PLUGIN_CONNECTION);
            }
        });
        // A non-null report comes from the mode picker's report button. Otherwise a row's settings
        // button passed its item, and the editor opens for that account.
        mAdapter.setOnActionButtonClickListener((button, item, report) -> {
            if (report != null) {
                // The report is added as a child fragment into content_frame; if there is no view
                // or no such container, the click does nothing.
                View container = getView() != null ? getView().findViewById(R.id.content_frame) : null;
                if (container != null) {
                    // The button's centre, converted into container coordinates, becomes the
                    // reveal origin; for a 48×48 button the local point (24, 24) is translated by
                    // the button's offset inside content_frame.
                    int[] point = ZenUtils.convertPoint(new int[]{button.getWidth() / 2, button.getHeight() / 2}, button,
                            container);
                    AccountReportFragment fragment = AccountReportFragment.getInstance(report);
                    // The reveal waits until the report fragment has a view. The view stays
                    // invisible until the posted runnable runs after layout, so getWidth and
                    // getHeight are real.
                    fragment.addOnStartListener(() -> {
                        View view = fragment.getView();
                        if (view != null) {
                            view.setVisibility(View.INVISIBLE);
                            view.post(() -> {
                                // The radius is the diagonal so the circle covers the whole view
                                // from any origin; a 300×400 view gives 500.
                                float radius = (float) Math.hypot(view.getWidth(), view.getHeight());
                                SupportAnimator animator =
                                        ViewAnimationUtils.createCircularReveal(view, point[0],
                                                point[1], 0, radius);
                                // Once the reveal is set up, closing the report plays it backward
                                // toward the same point instead of removing the fragment at once.
                                mHideReport = animated -> {
                                    SupportAnimator.AnimatorListener listener = new SupportAnimator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart() {
                                        }

                                        @Override
                                        public void onAnimationEnd() {
                                            // After the reverse animation ends, the report is
                                            // removed and this fragment's own view is made visible
                                            // again.
                                            getChildFragmentManager().beginTransaction().remove(fragment).commit();
                                            View view = AccountListFragment.this.getView();
                                            if (view != null)
                                                view.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationCancel() {
                                            View view = AccountListFragment.this.getView();
                                            if (view != null)
                                                view.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat() {
                                        }
                                    };
                                    // A null or false argument skips the animation and runs the
                                    // end handler directly, which removes the report.
                                    if (animated != null && animated) {
                                        // A reveal that is still running is cancelled first, so
                                        // the reverse starts from a settled state.
                                        if (animator.isRunning())
                                            animator.cancel();
                                        SupportAnimator reverse = animator.reverse();
                                        // When reverse() gives no animator, a shrinking reveal
                                        // from the full radius down to 0 is built by hand, with
                                        // the same interpolator and 250 ms duration as the opening
                                        // one.
                                        if (reverse == null) {
                                            reverse =
                                                    ViewAnimationUtils.createCircularReveal(view, point[0],
                                                            point[1], radius, 0);
                                            reverse.setInterpolator(new AccelerateDecelerateInterpolator());
                                            reverse.setDuration(250);
                                        }
                                        reverse.addListener(listener);
                                        reverse.start();
                                    } else {
                                        listener.onAnimationEnd();
                                    }
                                };
                                // The view is made visible just before start, so the first frame
                                // shows the circle at radius 0.
                                view.setVisibility(View.VISIBLE);
                                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                                animator.setDuration(250);
                                animator.start();
                            });
                        }
                    });
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.add(R.id.content_frame, fragment);
                    ft.commit();
                    // A report that is already open is dropped without animation before the new
                    // one takes its place.
                    if (mHideReport != null)
                        mHideReport.onNext(false);
                    // Until the new report's reveal starts, closing it just removes the fragment;
                    // the start listener later replaces this closer with the animated one.
                    mHideReport = animated -> removeReportFragment(fragment, animated);
                }
            } else {
                // The editor is started from the last activity, with the Account from Profile that
                // matches the row's id.
                getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(),
                        Profile.getAccount(item.id), Account.class), EditActivity.REQUEST_CODE);
            }
        });
        // The first load starts in onCreate, so the data may be ready before onCreateView attaches
        // the adapter.
        reloadData();
    }

    /**
     * Removes the report child fragment in a single transaction. It serves as the closer before
     * the reveal has been set up.
     */
    void removeReportFragment(AccountReportFragment fragment, Boolean animated) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Subscription subscription : mSubscriptions) {
            subscription.unsubscribe();
        }
        mSubscriptions.clear();
        // Matches the register call in onCreate, so the bus stops delivering events to this
        // destroyed fragment.
        DalreTra.getEventBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        // The toolbar content belongs to the activity. A tap flips between have mode and balance
        // mode and saves the choice.
        View toolbarContent = ((ToolbarActivity) getLastActivity()).getToolbarContent();
        toolbarContent.setOnClickListener((v) -> setToolbarMode(!getToolbarMode(), true));

        mBalanceContainer = toolbarContent.findViewById(R.id.balance_container);
        mBalanceLabel = (TextView) mBalanceContainer.findViewById(R.id.balance_label);

        mHaveContainer = toolbarContent.findViewById(R.id.have_container);
        mHaveLabel = (TextView) mHaveContainer.findViewById(R.id.have_label);
        mAvailableContainer = mHaveContainer.findViewById(R.id.available_container);
        mAvailableLabel = (TextView) mAvailableContainer.findViewById(R.id.available_label);

        // Applies the stored mode without writing it back.
        setToolbarMode(getToolbarMode(), false);
        // Before the first load the adapter's totals are null, and setToolbarSums leaves those
        // labels untouched.
        setToolbarSums(mAdapter.getBalance(), mAdapter.getHave(), mAdapter.getAvailable());

        mList = (ListView) view.findViewById(R.id.list_view);
        // Both the divider height and the divider drawable are cleared, so rows sit flush.
        mList.setDividerHeight(0);
        mList.setDivider(null);
        mList.setAdapter(mAdapter);
        // Clicks reach only the rows that isEnabled accepts: account, limited account, payee and
        // the show-archived button.
        mList.setOnItemClickListener((parent, view1, position, id) -> {
            final AccountAdapter.Item item = (AccountAdapter.Item) mAdapter.getItem(position);
            switch (item.viewType) {
                case AccountAdapter.VIEW_TYPE_ACCOUNT:
                case AccountAdapter.VIEW_TYPE_ACCOUNT_WITH_LIMIT:
                case AccountAdapter.VIEW_TYPE_PAYEE:
                    // Switches the main activity to the timeline and then posts a filter event
                    // holding this row's ids.
                    MainActivity activity = (MainActivity) getLastActivity();
                    activity.selectMenuItem(TimelineFragment.class, fragment -> {
                        TimelineFragment.Event event = new TimelineFragment.Event();
                        event.filter = new TransactionFilter();
                        event.filter.strictAccounts = true;
                        event.tag = TAG;
                        // Payee rows filter by merchant id plus the debt account; other rows filter
                        // by their own account id.
                        if (item.viewType == AccountAdapter.VIEW_TYPE_PAYEE) {
                            event.filter.merchants.add(item.id);
                            event.filter.accounts.add(Profile.getDebtAccountId());
                        } else {
                            event.filter.accounts.add(item.id);
                        }
                        event.post();
                    });
                    break;
                // The show-archived button expands the archived tail in place; getCount then
                // includes it and its slot turns into a header.
                case AccountAdapter.VIEW_TYPE_BUTTON:
                    mAdapter.setArchivedVisible(true);
                    break;
            }
        });

        mMenuPopup = view.findViewById(R.id.menu_popup);
        // Tapping the popup backdrop, outside its items, closes it.
        mMenuPopup.setOnClickListener((v) -> setMenuVisible(false));
        mMenuPopup.findViewById(R.id.add_account_item).setOnClickListener((v) -> {
            getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(), null,
                    Account.class), EditActivity.REQUEST_CODE);
            setMenuVisible(false);
        });
        mMenuPopup.findViewById(R.id.add_connection_item).setOnClickListener((v) -> {
            getLastActivity().startActivity(new Intent(getContext(), PluginConnectionActivity.class));
            setMenuVisible(false);
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is cleared because the toolbar outlives this view; a later tap would
        // otherwise toggle containers that belong to the destroyed view.
        View toolbarContent = ((ToolbarActivity) getLastActivity()).getToolbarContent();
        if (toolbarContent != null)
            toolbarContent.setOnClickListener(null);

        // Detaching the adapter and the click listener lets the list view be dropped while the
        // adapter survives for the next onCreateView.
        mList.setAdapter(null);
        mList.setOnItemClickListener(null);
        mList = null;

        mAvailableLabel = null;
        mHaveLabel = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the fragment closes any open report without animation.
        if (mHideReport != null) {
            mHideReport.onNext(false);
            mHideReport = null;
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onBackPressed() {
        // Back closes an open report with the reverse reveal and consumes the press; with no
        // report open, default handling applies.
        if (mHideReport != null) {
            mHideReport.onNext(true);
            mHideReport = null;
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);
        setTitle(null);

        // The menu is inflated only when it is empty, so repeated calls do not add duplicate
        // items.
        if (menu.size() == 0)
            inflater.inflate(R.menu.accounts_list, menu);

        mPlusItem = menu.findItem(R.id.plus_item);
        // The plus item is shown only while paid functions are enabled; setPaidFunctionsEnabled
        // keeps it in step later.
        if (mPlusItem != null)
            mPlusItem.setVisible(mPaidFunctionsEnabled);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        mPlusItem = null;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.plus_item) {
            // Before Honeycomb the popup is skipped and plus opens the new-account editor
            // directly; on later versions it toggles the popup.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(), null,
                        Account.class), EditActivity.REQUEST_CODE);
            else
                setMenuVisible(mMenuPopup.getVisibility() != View.VISIBLE);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setPaidFunctionsEnabled(boolean enabled, boolean animated) {
        // The stored flag is also read the next time the menu is created, so the plus item is
        // right even when the menu does not exist yet.
        mPaidFunctionsEnabled = enabled;
        if (mPlusItem != null)
            mPlusItem.setVisible(enabled);
    }

    @Override
    public void scrollToStart() {
        if (mList != null) {
            // Jumps to the first row with its top at the list's edge; an empty adapter is skipped.
            if (mAdapter != null && mAdapter.getCount() > 0)
                mList.setSelectionFromTop(0, 0);
        }
    }

    private boolean getToolbarMode() {
        // Defaults to true, so the have/available container is shown until the user switches.
        return DalreTra.getSettings().getBoolean(TOOLBAR_HAVE_MODE_KEY, true);
    }

    /**
     * The two containers are mutually exclusive. Persisting is optional, so restoring the stored
     * mode does not write it back.
     */
    private void setToolbarMode(boolean haveMode, boolean save) {
        if (haveMode) {
            mHaveContainer.setVisibility(View.VISIBLE);
            mBalanceContainer.setVisibility(View.GONE);
        } else {
            mHaveContainer.setVisibility(View.GONE);
            mBalanceContainer.setVisibility(View.VISIBLE);
        }

        if (save)
            DalreTra.getSettings().edit().putBoolean(TOOLBAR_HAVE_MODE_KEY, haveMode).commit();
    }

    /**
     * Each label changes only when both the label and the value exist, so a null value keeps the
     * previous text. A null available hides its whole container.
     */
    private void setToolbarSums(BigDecimal balance, BigDecimal have, BigDecimal available) {
        if (mBalanceLabel != null && balance != null)
            mBalanceLabel.setText(ZenUtils.getFormattedSum(balance));
        if (mHaveLabel != null && have != null)
            mHaveLabel.setText(ZenUtils.getFormattedSum(have));

        if (mAvailableContainer != null) {
            if (available == null) {
                mAvailableContainer.setVisibility(View.GONE);
            } else {
                if (mAvailableLabel != null)
                    mAvailableLabel.setText(ZenUtils.getFormattedSum(available));
                mAvailableContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The loader's callback gives balance, have and available, in that order, as the first three
     * arguments, matching setToolbarSums.
     */
    protected void reloadData() {
        if (mAdapter != null)
            mAdapter.reloadData(new Callback() {
                @Override
                public void onCompleted(Object... arguments) {
                    setToolbarSums((BigDecimal) arguments[0], (BigDecimal) arguments[1], (BigDecimal) arguments[2]);
                }
            });
    }

    private void setMenuVisible(final boolean visible) {
        // Fades from 0 to 1 when showing and from 1 to 0 when hiding, over 200 ms with a
        // decelerating curve.
        AlphaAnimation alpha = new AlphaAnimation(visible ? 0 : 1, !visible ? 0 : 1);
        alpha.setDuration(200);
        alpha.setInterpolator(ANIMATION_INTERPOLATOR);
        alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is set only when the fade ends; INVISIBLE keeps the popup's layout
                // space.
                mMenuPopup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mMenuPopup.startAnimation(alpha);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The connections are reloaded after PluginConnectionActivity returns, whatever its
        // resultCode.
        if (requestCode == REQUEST_CODE_PLUGIN_CONNECTION) {
            updateConnections();
        }
    }

    private void updateConnections() {
        // The query runs on an IO thread and reloadConnections stores its result in mConnections.
        // The main-thread notify then rebuilds position 0 from that list. A failure inside
        // loadConnectionData yields null, which the block shows as no connections; errors that
        // reach the subscriber are dropped.
        if (mAdapter != null)
            mAdapter.reloadConnections()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((List<AccountAdapter.ConnectionData> list) -> mAdapter.notifyDataSetChanged(),
                            (Throwable e) -> {
                            });
    }

    private static boolean isConnectionsListEnabled() {
        // Defaults to true, so the block shows its zero-state prompt until the user closes the
        // hint.
        return DalreTra.getSettings().getBoolean(SETTINGS_ACCOUNTS_LIST_ENABLE_CONNECTIONS_LIST, true);
    }

    private static void setConnectionsListEnabled(boolean enabled) {
        DalreTra.getSettings().edit().putBoolean(SETTINGS_ACCOUNTS_LIST_ENABLE_CONNECTIONS_LIST, enabled).apply();
    }

    /**
     * Positions 0 and 1 are always the connections block and the mode picker. Rows from position 2
     * on come from the Data for the current mode, shifted by two. Totals come from the loaded
     * report, and reloads go through AccountReportLoader in the background.
     */
    public static class AccountAdapter extends BaseAdapter {
        /**
         * These values are returned as ListView item view types, so each must stay below
         * getViewTypeCount, which is 7.
         */
        public static final int VIEW_TYPE_BANK_CONNECTIONS = 0;
        public static final int VIEW_TYPE_MODE_PICKER = 1;
        public static final int VIEW_TYPE_ACCOUNT = 2;
        public static final int VIEW_TYPE_ACCOUNT_WITH_LIMIT = 3;
        public static final int VIEW_TYPE_PAYEE = 4;
        public static final int VIEW_TYPE_HEADER = 5;
        public static final int VIEW_TYPE_BUTTON = 6;
        private static final Data EMPTY_DATA = new Data();
        /**
         * Account type flags, each a separate bit, so an archived account's type can be its base
         * type ORed with TYPE_ARCHIVE, as the icon switch in getView expects.
         */
        public static final int TYPE_CARD = 4;
        public static final int TYPE_CASH = 2;
        public static final int TYPE_DEBT = 64;
        public static final int TYPE_DEPOSIT = 16;
        public static final int TYPE_EMONEY = 8;
        public static final int TYPE_LOAN = 32;
        public static final int TYPE_DEBTOR_TITLE = 0x80;
        public static final int TYPE_DEBTOR = 0x100;
        public static final int TYPE_LENDER_TITLE = 0x200;
        public static final int TYPE_LENDER = 0x400;
        public static final int TYPE_ARCHIVE_TITLE = 0x800;
        public static final int TYPE_ARCHIVE = 0x1000;
        /**
         * Two entries, index 0 for in-balance mode and index 1 for all accounts; null before the
         * first load.
         */
        Data[] mData;
        AccountReportFragment.Report mReport;
        /**
         * True while an AccountReportLoader run is in progress; while it is set, reloadData only
         * queues callbacks.
         */
        boolean mReloading;
        @Nullable
        List<ConnectionData> mConnections;
        /**
         * Callbacks waiting for the next reload run; the list is swapped for a fresh one when a
         * run starts.
         */
        LinkedList<Callback> mCallbacks = new LinkedList<>();
        private final FragmentActivity mActivity;
        /**
         * Read once when the adapter is built, with true as the default.
         */
        private boolean mInBalanceMode = DalreTra.getSettings().getBoolean(ACCOUNT_LIST_MODE_KEY, true);
        private boolean mArchivedVisible;
        private OnActionButtonClickListener mOnClickListener;
        private OnStartActivityListener mStartActivityListener;
        /**
         * Subscriptions of the connection rows in the current block; getView ends and clears them
         * when it rebuilds the block.
         */
        private final List<Subscription> mConnectionSubscriptions = new ArrayList<>();

        AccountAdapter(FragmentActivity activity) {
            mActivity = activity;
        }

        void setOnActionButtonClickListener(OnActionButtonClickListener listener) {
            mOnClickListener = listener;
        }

        void setOnStartActivityListener(OnStartActivityListener listener) {
            mStartActivityListener = listener;
        }

        public AccountReportFragment.Report getReport() {
            return mReport;
        }

        public BigDecimal getBalance() {
            // Each total is null until a report has been loaded.
            return mReport != null ? mReport.balance : null;
        }

        public BigDecimal getHave() {
            return mReport != null ? mReport.have : null;
        }

        public BigDecimal getAvailable() {
            return mReport != null ? mReport.available : null;
        }

        @Override
        public int getCount() {
            // An empty Data, with null items, gives 0 rows, so even the fixed rows are absent
            // before the first load. Otherwise the count is the item count, minus the archived
            // tail while it is hidden, plus the two fixed rows; 10 items with 3 archived and
            // hidden give 10 − 3 + 2 = 9.
            int result = 0;
            if (getData().items != null) {
                result = getData().items.size();
                if (!mArchivedVisible)
                    result -= getData().archivedCount;
                result += 2;
            }

            return result;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            Item result = null;
            // Positions outside 0..getCount()−1 give null.
            if (position >= 0 && position < getCount()) {
                // The fixed rows are fresh Items on each call, with only viewType set.
                if (position == 0 || position == 1) {
                    result = new Item();
                    result.viewType = position == 0 ? VIEW_TYPE_BANK_CONNECTIONS : VIEW_TYPE_MODE_PICKER;
                } else {
                    result = getData().items.get(position - 2);
                    // The slot just before the archived tail becomes a header while the archived
                    // rows are shown, and a show-archived button while they are hidden. With 10
                    // items and 3 archived, the slot is index 6; when hidden, the last position is
                    // 8, which maps to index 6 and shows the button. The Item is changed in place
                    // and keeps its new type until the other branch flips it.
                    if (getData().archivedCount > 0 && position - 2 == getData().items.size() - getData().archivedCount - 1) {
                        if (mArchivedVisible) {
                            if (result.viewType != VIEW_TYPE_HEADER) {
                                result.viewType = VIEW_TYPE_HEADER;
                                result.title = ZenUtils.getString(R.string.accountList_archived);
                            }
                        } else if (result.viewType != VIEW_TYPE_BUTTON) {
                            result.viewType = VIEW_TYPE_BUTTON;
                            result.title = ZenUtils.getString(R.string.accountList_showArchived);
                        }
                    }
                }
            }

            return result;
        }

        @Override
        public int getItemViewType(int position) {
            // Expects a valid position, because getItem gives null outside the range.
            return ((Item) getItem(position)).viewType;
        }

        @Override
        public boolean isEnabled(int position) {
            Item item = (Item) getItem(position);
            // Only these row types can be clicked; headers, the mode picker and the connections
            // block cannot.
            return item.viewType == VIEW_TYPE_ACCOUNT ||
                    item.viewType == VIEW_TYPE_ACCOUNT_WITH_LIMIT ||
                    item.viewType == VIEW_TYPE_BUTTON ||
                    item.viewType == VIEW_TYPE_PAYEE;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Some rows are disabled, so this stays false and the ListView consults isEnabled for
            // each position.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            // One view type per VIEW_TYPE constant, 0 through 6.
            return 7;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Item item = (Item) getItem(position);

            ViewHolder holder;
            // The connections block ignores the recycled view and is built anew on every call.
            if (item.viewType == VIEW_TYPE_BANK_CONNECTIONS) {
                // The previously built block is discarded, so the subscriptions of its rows end here.
                for (Subscription subscription : mConnectionSubscriptions) {
                    subscription.unsubscribe();
                    mSubscriptions.remove(subscription);
                }
                mConnectionSubscriptions.clear();
                // The block appears when it is enabled in settings or when connections exist.
                // Otherwise a zero-height placeholder keeps position 0 taken.
                if (isConnectionsListEnabled() || (mConnections != null && mConnections.size() > 0)) {
                    ConnectionsViewHolder connectionsViewHolder = new ConnectionsViewHolder();
                    // The steps must come in this order: setView gives the root, fillFields finds
                    // the child views, and setData uses them.
                    connectionsViewHolder.setView(ZenUtils.inflateLayout(connectionsViewHolder.getLayout(), parent));
                    connectionsViewHolder.fillFields();
                    connectionsViewHolder.setData(mConnections);
                    holder = connectionsViewHolder;
                } else
                    holder = new EmptyViewHolder();
            } else if (item.viewType == VIEW_TYPE_MODE_PICKER) {
                final ModePickerViewHolder modePickerViewHolder =
                        ViewHolder.getViewHolder(ModePickerViewHolder.class, view, parent);
                // Selection follows the current mode, and the listeners are set again on each bind
                // because the holder may be reused.
                modePickerViewHolder.inBalanceAccountButton.setSelected(mInBalanceMode);
                modePickerViewHolder.inBalanceAccountButton.setOnClickListener((v) -> {
                    setShowOnlyInBalanceAccounts(true);
                });
                modePickerViewHolder.allAccountsButton.setSelected(!mInBalanceMode);
                modePickerViewHolder.allAccountsButton.setOnClickListener((v) -> {
                    setShowOnlyInBalanceAccounts(false);
                });
                modePickerViewHolder.reportButton.setOnClickListener((v) -> {
                    if (mOnClickListener != null)
                        mOnClickListener.onClick(v, null, mReport);
                });
                // Touch delegates are installed only for a fresh view. The work is posted so the
                // buttons are laid out and getHitRect returns real bounds.
                if (view == null) {
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            initButton(modePickerViewHolder.inBalanceAccountButton);
                            initButton(modePickerViewHolder.allAccountsButton);
                        }

                        private void initButton(View v) {
                            Rect r = new Rect();
                            ViewGroup parent = (ViewGroup) v.getParent();
                            v.getHitRect(r);
                            // The touch area grows by 8 units, converted by applyDimension, above
                            // and below the button; its width is unchanged.
                            r.top -= ZenUtils.applyDimension(8.0f);
                            r.bottom += ZenUtils.applyDimension(8.0f);
                            parent.setTouchDelegate(new TouchDelegate(r, v));
                        }
                    });
                }
                holder = modePickerViewHolder;
            } else if (item.viewType == VIEW_TYPE_HEADER) {
                HeaderViewHolder headerViewHolder = ViewHolder.getViewHolder(HeaderViewHolder.class, view, parent);
                headerViewHolder.textLabel.setText(item.title);
                holder = headerViewHolder;
            } else if (item.viewType == VIEW_TYPE_BUTTON) {
                ListItemViewHolder buttonViewHolder =
                        ViewHolder.getViewHolder(ListItemViewHolder.class, view, parent);
                buttonViewHolder.textLabel.setText(item.title);
                // The separator is hidden only at position 0, and shown for any later position.
                buttonViewHolder.separator.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                // The top-aligned separator and 58-unit left padding are set once, when the view
                // is fresh.
                if (view == null) {
                    buttonViewHolder.setSeparatorAlignmentTop(true);
                    buttonViewHolder.textLabel.setPadding(ZenUtils.applyDimension(58), buttonViewHolder.textLabel
                            .getPaddingTop(), buttonViewHolder.textLabel.getPaddingRight(), buttonViewHolder
                            .textLabel.getPaddingBottom());
                }
                holder = buttonViewHolder;
            } else {
                ItemViewHolder itemViewHolder = ViewHolder.getViewHolder(ItemViewHolder.class, view, parent);
                // Text sizes and hidden labels are set only for fresh views. A recycled view
                // already has them, because ListView reuses views only within the same view type.
                if (view == null) {
                    if (item.viewType == VIEW_TYPE_ACCOUNT_WITH_LIMIT) {
                        itemViewHolder.availableLabel.setTextSize(16);
                        itemViewHolder.balanceLabel.setTextSize(16);
                    } else {
                        itemViewHolder.availableTitleLabel.setVisibility(View.GONE);
                        itemViewHolder.availableLabel.setVisibility(View.GONE);
                        itemViewHolder.balanceTitleLabel.setVisibility(View.GONE);
                    }
                    if (item.viewType == VIEW_TYPE_PAYEE)
                        itemViewHolder.settingsButton.setVisibility(View.GONE);
                }
                itemViewHolder.textLabel.setText(item.title);
                // The balance is formatted, and the item's currency symbol is appended after a
                // space.
                itemViewHolder.balanceLabel.setText(ZenUtils.getFormattedSum(item.balance, null, true) + " " +
                        item.symbol);

                // Payee rows get no icon, no available text and no settings listener.
                if (item.viewType != VIEW_TYPE_PAYEE) {
                    Item prevItem = position > 0 ? (Item) getItem(position - 1) : null;
                    // An icon is drawn only on the first row of a run of the same type: cash,
                    // cash, card shows icons on the first cash row and on the card row. The fixed
                    // rows carry type 0, so the row at position 2 compares against that.
                    if (prevItem == null || prevItem.type != item.type) {
                        // archived accounts get the icon of their base type
                        switch (item.type & ~TYPE_ARCHIVE) {
                            case TYPE_CASH:
                                itemViewHolder.icon.setImageResource(R.drawable.account_cash);
                                break;
                            case TYPE_CARD:
                                itemViewHolder.icon.setImageResource(R.drawable.account_card);
                                break;
                            case TYPE_EMONEY:
                                itemViewHolder.icon.setImageResource(R.drawable.account_emoney);
                                break;
                            case TYPE_DEPOSIT:
                                itemViewHolder.icon.setImageResource(R.drawable.account_deposit);
                                break;
                            case TYPE_LOAN:
                                itemViewHolder.icon.setImageResource(R.drawable.a9001_cash_receiving);
                                break;
                            case TYPE_DEBT:
                                itemViewHolder.icon.setImageResource(R.drawable.account_debt);
                                break;
                        }
                    } else {
                        // Transparent clears any icon a recycled view may still show.
                        itemViewHolder.icon.setImageResource(android.R.color.transparent);
                    }
                    if (item.viewType == VIEW_TYPE_ACCOUNT_WITH_LIMIT)
                        itemViewHolder.availableLabel.setText(ZenUtils.getFormattedSum(item.available, null, true) + " " +
                                item.symbol);
                    // The listener captures this row's item and passes a null report, which the
                    // fragment treats as a request to edit the account.
                    itemViewHolder.settingsButton.setOnClickListener((v) -> {
                        if (mOnClickListener != null)
                            mOnClickListener.onClick(v, item, null);
                    });
                }

                holder = itemViewHolder;
            }

            return holder.view;
        }

        /**
         * Posts a SyncEvent with status STATUS_STARTED before starting, so rows for this connection show
         * progress at once. Does nothing unless the activity is a MainActivity.
         */
        private void syncPluginConnection(String pluginConnection, final Callback callback) {
            if (mActivity instanceof MainActivity) {
                SyncEvent event = new SyncEvent(pluginConnection, SyncEvent.STATUS_STARTED);
                DalreTra.getEventBus().post(event);
                ((MainActivity) mActivity).syncPluginConnection(pluginConnection, callback);
            }
        }

        /**
         * The list is redrawn only when the flag actually changes.
         */
        public void setArchivedVisible(boolean archivedVisible) {
            if (mArchivedVisible != archivedVisible) {
                mArchivedVisible = archivedVisible;
                notifyDataSetChanged();
            }
        }

        /**
         * Requests that arrive while a reload is running are queued, not started. This call's
         * callback goes into the list captured here, which this run serves. mCallbacks is then
         * swapped for a fresh list, so later callers land in the next batch. When the run ends,
         * AccountReportLoader starts one more run that serves the whole pending batch. Example: A
         * starts a run, and B then C arrive during it. The first run serves A, and a second run
         * serves B, then C.
         */
        public void reloadData(Callback callback) {
            final LinkedList<Callback> callbacks = mCallbacks;
            callbacks.add(callback);
            if (!mReloading) {
                mCallbacks = new LinkedList<>();
                mReloading = true;
                DalreTra.runInBackground(new AccountReportLoader(this, callbacks));
            }
        }

        @Nullable
        final List<ConnectionData> loadConnectionData() {
            Cursor cursor = null;
            try {
                List<ConnectionData> result = new ArrayList<>();

                // The LEFT JOIN keeps connections that have no matching company; their title comes
                // back as null.
                String sql = "SELECT conn.id, com.title FROM `plugin_connection` AS conn LEFT JOIN `company` AS com " +
                        "ON conn.company = com.id";
                cursor = WorkWithDataBase.getDb().rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    final String pluginConnection = cursor.getString(0);
                    // Rows without a connection id are skipped.
                    if (pluginConnection == null)
                        continue;

                    String title = cursor.getString(1);
                    if (title == null) {
                        // As a fallback, the first account in the profile's map that is linked to
                        // this connection and has a company supplies the title.
                        for (Account account : Profile.getAccounts().values()) {
                            Company company = account.getCompany();
                            if (pluginConnection.equals(account.pluginConnection) && company != null) {
                                title = company.title;
                                break;
                            }
                        }
                    }

                    assert title != null;

                    ConnectionData connectionData = new ConnectionData(cursor.getString(0), title);
                    result.add(connectionData);
                }

                // On any exception the error is reported and null is returned; the cursor is
                // closed in finally either way.
                return result;
            } catch (Exception e) {
                DalreTra.reportException(e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return null;
        }

        Observable<List<ConnectionData>> reloadConnections() {
            // Nothing runs until the observable is subscribed to; the load then happens on the
            // subscribing scheduler and writes mConnections as a side effect.
            return Observable.fromCallable(() -> {
                mConnections = loadConnectionData();
                return mConnections;
            });
        }

        private Data getData() {
            // Picks the Data for the current mode and falls back to EMPTY_DATA when nothing is
            // loaded or that entry is null.
            Data data = mData != null ? mData[mInBalanceMode ? 0 : 1] : null;
            return data != null ? data : EMPTY_DATA;
        }

        private void setShowOnlyInBalanceAccounts(boolean inBalanceMode) {
            // The new mode is saved and the list redrawn only on a change; the redraw also updates
            // the picker's selected button.
            if (mInBalanceMode != inBalanceMode) {
                mInBalanceMode = inBalanceMode;
                DalreTra.getSettings().edit().putBoolean(ACCOUNT_LIST_MODE_KEY, mInBalanceMode).commit();
                notifyDataSetChanged();
            }
        }

        interface OnStartActivityListener {
            void onStart(Class<? extends Activity> cls, @Nullable Bundle extras);
        }

        /**
         * Called with a report from the mode picker's report button, or with an item and a null
         * report from a row's settings button.
         */
        public interface OnActionButtonClickListener {
            void onClick(View sender, Item item, AccountReportFragment.Report report);
        }

        /**
         * Rows for one mode. The last archivedCount items are archived accounts, preceded by one
         * slot that getItem turns into a header or a button.
         */
        static final class Data {
            public ArrayList<Item> items;
            public int archivedCount;
        }

        /**
         * One connection: its id is sent as "uid" to PluginConnectionActivity and matched against
         * sync events, and its title is shown in the row.
         */
        static class ConnectionData {
            final String id;
            final String title;

            ConnectionData(String id, String title) {
                this.id = id;
                this.title = title;
            }
        }

        /**
         * One list row. getItem may rewrite viewType and title on the archive slot.
         */
        public static class Item {
            public int viewType;
            public int type;
            public String id;
            public String title;
            public Long instrument;
            public String symbol;
            public BigDecimal balance;
            public BigDecimal userBalance;
            public BigDecimal available;
        }

        public static class HeaderViewHolder extends ListHeaderViewHolder {
            @Override
            protected int getLayout() {
                return R.layout.account_list_header;
            }
        }

        public static class ItemViewHolder extends ViewHolder {
            public TextView textLabel;
            public ru.dalretra.android.widget.ImageView icon;
            public TextView balanceLabel;
            public TextView balanceTitleLabel;
            public TextView availableLabel;
            public TextView availableTitleLabel;
            public View settingsButton;

            @Override
            protected int getLayout() {
                return R.layout.account_list_item;
            }

            @Override
            protected void fillFields() {
                // The icon starts out transparent; getView sets an image only on the first row of
                // each type run.
                icon = (ru.dalretra.android.widget.ImageView) view.findViewById(R.id.icon_image);
                icon.setImageResource(android.R.color.transparent);
                textLabel = (TextView) view.findViewById(R.id.text_label);
                balanceLabel = (TextView) view.findViewById(R.id.balance_label);
                balanceTitleLabel = (TextView) view.findViewById(R.id.balance_title_label);
                availableTitleLabel = (TextView) view.findViewById(R.id.available_title_label);
                availableLabel = (TextView) view.findViewById(R.id.available_label);
                settingsButton = view.findViewById(R.id.settings_button);
            }
        }

        public static class ModePickerViewHolder extends ViewHolder {
            public View inBalanceAccountButton;
            public View allAccountsButton;
            public View reportButton;

            @Override
            protected int getLayout() {
                return R.layout.account_list_mode_picker;
            }

            @Override
            protected void fillFields() {
                allAccountsButton = view.findViewById(R.id.all_selector);
                inBalanceAccountButton = view.findViewById(R.id.inbalance_selector);
                // Inside the mode-picker layout, the report button uses the settings_button id.
                reportButton = view.findViewById(R.id.settings_button);
            }
        }

        /**
         * A non-static holder whose root is a zero-height Space built in code, so position 0 stays
         * in the list but takes no room.
         */
        public class EmptyViewHolder extends ViewHolder {

            EmptyViewHolder() {
                Space space = new Space(context);
                space.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
                setView(space);
            }

            @Override
            protected int getLayout() {
                // No layout resource is needed, because the constructor builds the view and passes
                // it to setView.
                return -1;
            }
        }

        /**
         * An inner class, so each row can reach the adapter's start-activity listener, its sync
         * method and its subscription lists.
         */
        class ConnectionItemViewHolder extends RecyclerView.ViewHolder {

            private View mSettingsButton;
            private View mSyncConnectionButton;
            private View mProgress;
            private View mIcon;
            private TextView mTitle;
            private ConnectionData mConnectionData;

            ConnectionItemViewHolder(View itemView) {
                super(itemView);

                mSettingsButton = itemView.findViewById(R.id.settings_button);
                mSyncConnectionButton = itemView.findViewById(R.id.bank_connection_button);
                mProgress = itemView.findViewById(R.id.bank_connection_progress);
                mTitle = (TextView) itemView.findViewById(R.id.text_label);

                // Opens PluginConnectionActivity for this connection, passing its id under "uid".
                mSettingsButton.setOnClickListener((View view) -> {
                    if (mConnectionData != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("uid", mConnectionData.id);
                        mStartActivityListener.onStart(PluginConnectionActivity.class, bundle);
                    }
                });

                // Shows progress at once and then starts the sync. When the sync completes, it
                // calls DalreTraAPI.sync and hides the progress.
                mSyncConnectionButton.setOnClickListener((View view) -> {
                    if (mConnectionData != null) {
                        showSync(true);
                        syncPluginConnection(mConnectionData.id, new Callback() {
                            @Override
                            public void onCompleted(Object... arguments) {
                                DalreTraAPI.sync();
                                showSync(false);
                            }
                        });
                    }
                });

                Subscription subscription = mSyncEventEmitter.observeOn(AndroidSchedulers.mainThread()).subscribe(syncEvent -> {
                    // the connection is bound after construction, so it is read when the event arrives
                    String pluginConnection = mConnectionData == null ? null : mConnectionData.id;
                    // An event with no pluginConnection applies to every row. STATUS_STARTED shows
                    // progress; any other status hides it.
                    if (syncEvent != null &&
                            (ZenUtils.objectEqual(syncEvent.pluginConnection, pluginConnection)
                                    || syncEvent.pluginConnection == null))
                        showSync(syncEvent.status == SyncEvent.STATUS_STARTED);
                });
                // The subscription goes into both lists: the static one is cleared by the
                // fragment's onDestroy, and the adapter's by the next rebuild of the block.
                mSubscriptions.add(subscription);
                mConnectionSubscriptions.add(subscription);

                mIcon = itemView.findViewById(R.id.icon_image);
            }

            /**
             * The progress indicator and the sync button are mutually exclusive.
             */
            void showSync(boolean syncInProcess) {
                mProgress.setVisibility(syncInProcess ? View.VISIBLE : View.GONE);
                mSyncConnectionButton.setVisibility(syncInProcess ? View.GONE : View.VISIBLE);
            }

            void bind(ConnectionData connData) {
                // A reused holder is reset to idle; progress for this connection shows again only
                // when the next STATUS_STARTED event arrives.
                showSync(false);
                mConnectionData = connData;
                mTitle.setText(connData.title);
            }

            void showIcon(boolean showIcon) {
                // INVISIBLE keeps the icon's space, so the titles stay aligned when only the first
                // row shows its icon.
                mIcon.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * A collapsible block whose header toggles a list. The list holds either a RecyclerView of
         * connection rows or a zero-state prompt, and the expanded state is kept in settings.
         */
        public class ConnectionsViewHolder extends ViewHolder {
            private View mConnectionsList;
            private ImageView mDownButton;
            private ImageView mUpButton;
            private View mSeparator;
            private boolean mExpanded;
            private RecyclerView mRecyclerView;
            private View mConnectionsHeaderLayout;
            private View mZeroState;
            private View mCloseHintButton;
            private List<ConnectionData> mData;
            /**
             * Every instance uses the same key, so all blocks share one stored expansion state.
             */
            private final String SETTINGS_ACCOUNTS_LIST_CONNECTIONS_EXPANDED = "SETTINGS_ACCOUNTS_LIST_CONNECTIONS_EXPANDED";

            @Override
            protected int getLayout() {
                return R.layout.accounts_list_connections;
            }

            @Override
            protected void fillFields() {
                mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
                mDownButton = (ImageView) view.findViewById(R.id.down_button);
                mUpButton = (ImageView) view.findViewById(R.id.up_button);
                mConnectionsList = view.findViewById(R.id.connections_list);
                mConnectionsHeaderLayout = view.findViewById(R.id.connections_header_layout);
                mSeparator = view.findViewById(R.id.separator);
                mZeroState = view.findViewById(R.id.zero_state);
                mCloseHintButton = view.findViewById(R.id.close_hint_button);

                initView();
            }

            private void initView() {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
                // Restores the stored state, expanded by default; setExpanded writes the value
                // back too.
                setExpanded(getDefaultState());
                mConnectionsHeaderLayout.setOnClickListener((View view) -> setExpanded(!mExpanded));
                // Both the list and the zero state stay hidden until setData decides which one to
                // show.
                mRecyclerView.setVisibility(View.GONE);
                mZeroState.setVisibility(View.GONE);
                // The zero state opens PluginConnectionActivity through the fragment's listener,
                // which starts it for a result so the connections reload afterwards.
                mZeroState.setOnClickListener((View view) -> mStartActivityListener.onStart(PluginConnectionActivity.class, null));
                mCloseHintButton.setOnClickListener((View view) -> {
                    // Closing the hint turns the block off in settings and redraws; getView then
                    // shows the empty placeholder while there are no connections.
                    setConnectionsListEnabled(false);
                    notifyDataSetChanged();
                });
            }

            private void setExpanded(boolean expanded) {
                mExpanded = expanded;
                mConnectionsList.setVisibility(expanded ? View.VISIBLE : View.GONE);
                // Expanded shows the list and the up arrow; collapsed shows the separator and the
                // down arrow.
                mSeparator.setVisibility(expanded ? View.GONE : View.VISIBLE);
                mDownButton.setVisibility(expanded ? View.GONE : View.VISIBLE);
                mUpButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
                setDefaultState(expanded);
            }

            void setData(@Nullable final List<ConnectionData> data) {
                // A null list counts as empty and shows the zero state.
                List<ConnectionData> connData = data != null ? data : new ArrayList<>();
                showZeroState(connData.size() == 0);
                mData = connData;
                // A new adapter is set on every call, and each holder it creates subscribes to the
                // sync stream.
                mRecyclerView.setAdapter(new RecyclerView.Adapter() {

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        return new ConnectionItemViewHolder(ZenUtils.inflateLayout(R.layout.connection_list_item,
                                parent));
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        ((ConnectionItemViewHolder) holder).bind(mData.get(position));
                        ((ConnectionItemViewHolder) holder).showIcon(position == 0);
                    }

                    @Override
                    public int getItemCount() {
                        return mData.size();
                    }
                });
            }

            private void showZeroState(boolean show) {
                mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
                mZeroState.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            private boolean getDefaultState() {
                return DalreTra.getSettings().getBoolean(SETTINGS_ACCOUNTS_LIST_CONNECTIONS_EXPANDED, true);
            }

            private void setDefaultState(boolean value) {
                DalreTra.getSettings()
                        .edit()
                        .putBoolean(SETTINGS_ACCOUNTS_LIST_CONNECTIONS_EXPANDED, value)
                        .apply();
            }
        }
    }
}
