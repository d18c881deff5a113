/*
 * Runs the app's main screen: a drawer menu whose entries switch between a three-page swipe pager
 * (accounts, timeline, dashboard) and single fragments placed in a content frame, with a modal
 * frame on top for the PIN screen and dialogs. Every menu change goes through selectMenuItem,
 * which keeps mMenuSelectedIndex, the pager's page count and the visible container in step. Pager
 * swipes call back into the same method, so the drawer highlight follows the page. Start-up runs
 * performOnCreate, then performOnStart decides whether to ask for the PIN, and onPinEntered defers
 * the permission prompts, the saved-transaction snackbar and a delayed stale-data notice.
 * Event-bus handlers react to server sync, news and plugin events, while syncPluginConnections
 * runs connection plugins off the main thread and ends with a snackbar that counts imported
 * transactions.
 */
package ru.dalretra.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.helpshift.support.Support;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.AccountListFragment;
import ru.dalretra.android.fragments.DashboardFragment;
import ru.dalretra.android.fragments.EditTransactionFragment;
import ru.dalretra.android.fragments.HelpFragment;
import ru.dalretra.android.fragments.MerchantListFragment;
import ru.dalretra.android.fragments.PinFragment;
import ru.dalretra.android.fragments.SettingsFragment;
import ru.dalretra.android.fragments.ShortReportFragment;
import ru.dalretra.android.fragments.SmsFragment;
import ru.dalretra.android.fragments.SubscriptionFragment;
import ru.dalretra.android.fragments.TagListFragment;
import ru.dalretra.android.fragments.TagReportFragment;
import ru.dalretra.android.fragments.TimelineFragment;
import ru.dalretra.android.fragments.TrendFragment;
import ru.dalretra.android.fragments.ZenFragment;
import ru.dalretra.android.holders.MenuListItemHeaderViewHolder;
import ru.dalretra.android.holders.MenuListItemViewHolder;
import ru.dalretra.android.sms.SMSService;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.NotificationUtils;
import ru.dalretra.android.support.Processor;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.SubscriptionManager;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.PluginConnection;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.User;
import ru.dalretra.android.widget.TextView;
import ru.dalretra.android.widget.ViewPager;
import ru.dalretra.android.zenplugin.ZPException;
import ru.dalretra.android.zenplugin.ZPInteractor;
import ru.dalretra.android.zenplugin.ZenPlugin;
import ru.dalretra.android.zenplugin.ZenPluginHandler;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainActivity extends ToolbarActivity implements PinFragment.OnPinEnteredListener {

    /**
     * Key for the selected index into MENU_TITLES and MENU_FRAGMENTS. onCreate reads it from saved
     * state or from the launch intent, and onSaveInstanceState writes it back.
     */
    public static final String INTENT_DATA_SELECTED_MENU_ITEM_POSITION = "mainActivity.menuSelectedIndex";
    /**
     * Settings key that is stored as true when the user closes the swipe hint in
     * onEvent(SwipeHintEvent).
     */
    public static final String SHOW_HINT_SWIPE = "SHOW_HINT_SWIPE";

    /**
     * Settings key holding the time written by setLastShownTimestamp when no activity of the app
     * is left on screen.
     */
    private static final String LAST_SHOWN_TIMESTAMP_KEY = "mainActivity.lastShownTimestamp";
    /**
     * Tag under which showPin adds the PIN fragment. A later showPin finds the same instance
     * through it and moves it to the top instead of adding a second one.
     */
    private static final String PIN_FRAGMENT_TAG = "PinFragment";

    /**
     * Drawer titles, aligned index by index with MENU_FRAGMENTS. The adapter puts a header row
     * first, so each title appears at row index + 1. A null entry becomes a disabled separator
     * row. Index 8 is null, and so is the help entry at index 9 below Ice Cream Sandwich.
     */
    private static final Integer[] MENU_TITLES = {
        R.string.screen_accountList,
        R.string.screen_timeline,
        R.string.screen_dashboard,
        R.string.screen_report,
        R.string.screen_trends,
        R.string.screen_smsList,
        R.string.screen_tagList,
        R.string.screen_merchantList,
        null,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? R.string.screen_help : null,
        R.string.screen_settings
    };

    /**
     * Fragment class for each menu index. Indexes 0 to 2 are the pager pages, and selectMenuItem
     * puts the other classes into the content frame. Index 8 is the separator and selects nothing.
     * HelpFragment is never created in this class, because selecting it opens the support FAQs
     * instead.
     */
    private static final Class<? extends ZenFragment>[] MENU_FRAGMENTS = new Class[] {
        AccountListFragment.class,
        TimelineFragment.class,
        DashboardFragment.class,
        TagReportFragment.class,
        TrendFragment.class,
        SmsFragment.class,
        TagListFragment.class,
        MerchantListFragment.class,
        null,
        HelpFragment.class,
        SettingsFragment.class
    };

    /**
     * Время ухода приложения в фон. Если с этого момента прошло больше 5 минут,
     * PIN фрагмент покажется снова.
     * Если время меньше 0, значит мы в данный момент на PIN фрагменте.
     */
    public static long timeOfPause = 0;
    /**
     * One-shot flag that lets the next performOnStart skip the PIN check. It is set when the user
     * returns from help or from the transaction editor, and performOnStart clears it at its end.
     */
    public static boolean skipPIN;

    private BaseAdapter mMenuAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ViewStub mToolbarBlur;
    private View mToolbarShadow;

    /**
     * Dot on the toolbar menu button that shows while there is unseen news.
     * updateMenuButtonNewsIndicator toggles it.
     */
    private View mNewsIndicator;

    /**
     * Index of the selected menu entry. It is -1 only until onCreate, which falls back to 1
     * (timeline). The pager adapter's getCount reads this field, so it has to change before
     * notifyDataSetChanged is called on the pager.
     */
    private int mMenuSelectedIndex = -1;

    /**
     * The modal frame is the top layer. It holds the PIN fragment, the subscription fragment and
     * the short report, and getContentView returns it.
     */
    private RelativeLayout mModalFrame;
    /**
     * Holds the single fragment for menu entries outside the pager. It is shown whenever the pager
     * is hidden, and the reverse.
     */
    private ViewGroup mContentFrame;
    private TextView mSyncText;
    private Toolbar mToolbarExtra;
    private View mDrawer;
    private ViewPager mViewPager;
    private boolean mScrollInverse;
    /**
     * The single snackbar on screen. showSnackbar dismisses it before making a new one, so
     * snackbars do not stack.
     */
    private Snackbar mSnackbar;

    /**
     * Swipe hint views are looked up lazily when the first SwipeHintEvent arrives. mSwipeHint is
     * set to null when the user closes the hint, and that stops changeSwipeHintIfNeeded and
     * selectMenuItem from touching it.
     */
    private View mSwipeHint;
    private View mSwipeHintLeft;
    private View mSwipeHintRight;
    private View mSwipeHintLeftRight;

    /**
     * Makes the SMS and location permission requests happen once per activity instance, on the
     * first resume after the PIN step.
     */
    private boolean mShouldCheckPermissions = true;
    /**
     * Last pager page that came to rest. When a new page settles, it tells which fragment to pause
     * and which swipe-hint view to fade out.
     */
    private int mPreviousPosition = -1;

    /**
     * Widget ids collected through addRenderedWidget. Each time the dashboard page settles they
     * are reported and the set is replaced.
     */
    private HashSet<Integer> mRenderedWidgets = new HashSet<>();

    /**
     * Collects the server sync status until the delayed check in reportSyncNotificationIfNeeded
     * runs. After that the field is null, so later sync events and checks skip it.
     */
    private SyncNotification mSyncNotification = new SyncNotification();
    /**
     * Interactor of the most recent plugin run. SMS confirmation codes are forwarded to it.
     */
    private ZPInteractor mPluginInteractor;

    /**
     * Input for the stale-data check: the server sync status taken from SyncEvent and the latest
     * bank import date read from the database.
     */
    public static class SyncNotification extends ZenFragment.Event {
        public int serverSyncStatus;
        public Date lastBankSyncDate;
    }

    /**
     * When nothing is stored yet, the current time is returned, so a first read means "just shown"
     * rather than the epoch.
     */
    public static long getLastShownTimestamp() {
        return DalreTra.getSettings().getLong(LAST_SHOWN_TIMESTAMP_KEY, ZenDate.getUnixTimestamp());
    }

    /**
     * SharedPreferences.commit writes synchronously, so the value is stored before this call
     * returns.
     */
    public static void setLastShownTimestamp() {
        DalreTra.getSettings().edit().putLong(LAST_SHOWN_TIMESTAMP_KEY, ZenDate.getUnixTimestamp()).commit();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerSticky in performOnCreate, so the bus keeps no reference to a
        // destroyed activity.
        super.onDestroy();
        DalreTra.getEventBus().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over the launch intent. The intent is consulted only when
        // it actually carries the key.
        if (savedInstanceState != null) {
            mMenuSelectedIndex = savedInstanceState.getInt(
                INTENT_DATA_SELECTED_MENU_ITEM_POSITION,
                1
            );
        } else if (
            getIntent() != null
            && getIntent().hasExtra(INTENT_DATA_SELECTED_MENU_ITEM_POSITION)
        ) {
            mMenuSelectedIndex = getIntent().getIntExtra(
                INTENT_DATA_SELECTED_MENU_ITEM_POSITION,
                1
            );
        }
        // A negative value from the intent, or no source at all, leaves -1 here, and the screen
        // opens on the timeline at index 1.
        if (mMenuSelectedIndex < 0) {
            mMenuSelectedIndex = 1;
        }

        // Treats the timeline page as the last settled page, so the first swipe pauses the
        // timeline fragment.
        mPreviousPosition = 1;

        // The index is set before super.onCreate, so anything the base class runs during creation
        // already sees the chosen screen.
        super.onCreate(savedInstanceState);

        DalreTra.startUxCamSessionIfNeeded();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer toggle icon in line with the drawer's open or closed state once any
        // restore has finished.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Если ни одна активити не открыта, запоминаем время последнего показа.
        if (DalreTra.getCurrentActivity() == null) {
            setLastShownTimestamp();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Сохраняем выбранный пункт меню
        outState.putInt(INTENT_DATA_SELECTED_MENU_ITEM_POSITION, mMenuSelectedIndex);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.main_activity);

        mNewsIndicator = findViewById(R.id.news_indicator);

        mModalFrame = (RelativeLayout)findViewById(R.id.modal_frame);
        mContentFrame = (FrameLayout)findViewById(R.id.content_frame);
        mToolbarShadow = findViewById(R.id.toolbar_shadow);

        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        // With three pages, a limit of 3 keeps every page's fragment alive. That lets
        // getViewPagerItem find any page through its view tag.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            // When getCount drops to 0, every page reports POSITION_NONE, so notifyDataSetChanged
            // removes all three. Otherwise the pages stay where they are.
            @Override
            public int getItemPosition(Object object) {
                return getCount() == 0 ? PagerAdapter.POSITION_NONE : PagerAdapter.POSITION_UNCHANGED;
            }

            @Override
            public Fragment getItem(int position) {
                // Creates the fragment for a page, and any unexpected position falls back to the
                // timeline. The class is set as the view tag that getViewPagerItem and
                // showSnackbar look up with findViewWithTag.
                ZenFragment fragment;
                switch (position) {
                    case 0:
                        fragment = new AccountListFragment();
                        break;
                    case 1:
                        fragment = new TimelineFragment();
                        break;
                    case 2:
                        fragment = new DashboardFragment();
                        break;
                    default:
                        fragment = new TimelineFragment();
                }
                fragment.setViewTag(fragment.getClass());
                return fragment;
            }

            @Override
            public int getCount() {
                // Returns 3 while the selected entry is one of the pager screens and 0 otherwise,
                // which empties the pager while a content-frame screen is shown. For example,
                // index 6 (tag list) gives 0 and index 2 (dashboard) gives 3.
                Class fragmentClass = mMenuSelectedIndex >= 0 ? MENU_FRAGMENTS[mMenuSelectedIndex] : null;
                return fragmentClass == TimelineFragment.class || fragmentClass == AccountListFragment.class || fragmentClass == DashboardFragment.class ? 3 : 0;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the fragment instead of detaching it, so when the pager is filled again
                // after a content-frame screen, getItem builds fresh fragments.
                Fragment fragment = (Fragment)object;
                FragmentTransaction fragmentTransaction = fragment.getFragmentManager().beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // mSelfScrolled blocks re-entry while this listener calls selectMenuItem itself.
            private boolean mSelfScrolled = false;
            private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only moves into or out of the idle state count. When the pager comes to rest,
                // the landed page's fragment is resumed, the previous one is paused and the swipe
                // hint is updated. Example: a swipe from page 1 to page 2 resumes the dashboard,
                // pauses the timeline and sets mPreviousPosition to 2.
                if (!mSelfScrolled) {
                    if (
                        mScrollState == ViewPager.SCROLL_STATE_IDLE && state != ViewPager.SCROLL_STATE_IDLE ||
                        mScrollState != ViewPager.SCROLL_STATE_IDLE && state == ViewPager.SCROLL_STATE_IDLE
                    ) {
                        int position = mViewPager.getCurrentItem();
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            ZenFragment curr = getViewPagerItem(position);
                            ZenFragment prev = getViewPagerItem(mPreviousPosition);
                            if (curr != null && !curr.isActive())
                                curr.onResume();
                            if (prev != null && prev.isActive())
                                prev.onPause();
                            if (mPreviousPosition != position) {
                                changeSwipeHintIfNeeded(position, mPreviousPosition);
                            }
                            mPreviousPosition = position;
                        }
                    }

                    mScrollState = state;
                    // After the pager settles, the drawer selection follows the page.
                    // scrollToStart is false, so a swipe does not jump the list back to its top.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        mSelfScrolled = true;
                        // Синхронизируем выбранный пункт меню с текущей страницей.
                        if (mViewPager.getCurrentItem() == 0) {
                            selectMenuItem(0, false, null);
                        } else if (mViewPager.getCurrentItem() == 2) {
                            selectMenuItem(2, false, null);
                        } else {
                            selectMenuItem(1, false, null);
                        }
                        // Arriving on the dashboard reports one widgets event per rendered widget
                        // id. The set is then replaced, so each id is reported once per arrival.
                        if (mViewPager.getCurrentItem() == 2) {
                            if (mRenderedWidgets.size() > 0) {
                                for (Integer renderedWidget : mRenderedWidgets) {
                                    DalreTra.reportEvent("widgets", "view", renderedWidget.toString());
                                }
                                mRenderedWidgets = new HashSet<>();
                            }
                            DalreTra.reportScreen("Dashboard");
                        }
                        mSelfScrolled = false;
                    }
                }
            }
        });

        initMenu();
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        // The home button is enabled so that a toolbar tap reaches mDrawerToggle through
        // onOptionsItemSelected and opens the drawer.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbarExtra = (Toolbar)findViewById(R.id.toolbar_extra);
        }
    }

    @Override
    protected void performOnCreate() {
        NotificationUtils.scheduleNotifications(this);

        // Any exception from registration is swallowed, so the rest of the setup still runs.
        // Sticky registration also delivers sticky events posted earlier, such as a pending
        // SwipeHintEvent.
        try {
            DalreTra.getEventBus().registerSticky(this);
        } catch (Exception e) {
            // ничего не делаем
        }

        // Получаем список доступных продуктов
        SubscriptionManager.getAvailableProductsIfNeeded();

        ZenPluginHandler.migrateDataIfNeeded();
        ZenPluginHandler.migrateIfNeeded();
    }

    @Override
    protected void performOnStart() {
        // Выберем тот же пункт меню, который был раньше.
        selectMenuItem(mMenuSelectedIndex);
        // selectMenuItem(mMenuSelectedIndex) leaves the index unchanged and so reports no screen.
        // This call reports the accounts and timeline entries instead.
        if (mMenuSelectedIndex == 0 || mMenuSelectedIndex == 1) {
            reportScreen(mMenuSelectedIndex);
        }

        // Если в настройках включен пин код - нужно его спросить,
        if (!skipPIN && DalreTra.getPinUsed()
            // если время последнего выхода из приложения - больше 5 минут назад
            && Math.abs(ZenDate.getUnixTimestamp() - MainActivity.timeOfPause) > 300) {
            // Запрашиваем pin-код.
            showPin();
        } else {
            // Если ничего не нужно - будем считать, что pin-код уже запрошен.
            onPinEntered(null);
        }
        // skipPIN applies to one start only and is used up here.
        skipPIN = false;
    }

    @Override
    protected void onPause() {
        // A negative timeOfPause, which showPin sets while the PIN is on screen, becomes 0 here
        // instead of a time. Leaving the app while the PIN is shown therefore demands the PIN
        // again on the next start.
        super.onPause();
        // запоминаем время активации паузы.
        timeOfPause = timeOfPause >= 0 ? ZenDate.getUnixTimestamp() : 0;
    }

    @Override
    protected void performOnResume() {
        super.performOnResume();

        // Index 4 is TrendFragment. The server sync is not started on resume while trends are
        // shown.
        if (mMenuSelectedIndex != 4) {
            DalreTraAPI.sync();
        }

        // Notification tags: TAG_2DAY opens the editor for a new expense, TAG_3DAY opens account
        // correction with request code 7500, and TAG_NEWS marks news as seen and opens a FAQ. The
        // extra is removed afterwards, so a later resume with the same intent does not repeat the
        // action.
        if (getIntent() != null && getIntent().hasExtra("msgTag")) {

            if ("TAG_2DAY".equals(getIntent().getStringExtra("msgTag"))) {
                EditTransactionFragment.EditEvent event = new EditTransactionFragment.EditEvent();
                event.type = MoneyObject.Direction.outcome;
                event.comeFromWizard = false;

                Intent data = EditActivity.getIntent(this, event);
                startActivityForResult(data, EditActivity.REQUEST_CODE);
            } else if ("TAG_3DAY".equals(getIntent().getStringExtra("msgTag"))) {
                startActivityForResult(new Intent(this, AccountCorrectionActivity.class), 7500);
            } else if ("TAG_NEWS".equals(getIntent().getStringExtra("msgTag"))) {
                setNewsSeen();
                Support.showSingleFAQ(this, "20");

            }
            getIntent().removeExtra("msgTag");
        }
        Profile.invalidateLastUnrecognizedSms();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the editor skips the next PIN check unless the result carries the
        // closed flag set to true. A null result also skips it. Example: a result with closed=true
        // makes skipPIN false, so the five-minute rule applies again.
        if (requestCode == EditActivity.REQUEST_CODE) {
            skipPIN = data == null || !data.getBooleanExtra("ru.dalretra.android.data.closed", false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update itself after a configuration change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Если нажали на кнопочку в тулбаре - проверим, не связана ли она с выдвижной менюшечкой,
     * если не связана, то проверим, описана ли она нами, или нет.
     * @param item нажатая кнопка.
     * @return true, если в приложении есть такая кнопка, и она связана с каким-либо действием.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Что происходит после ввода PIN кода. Код вызывается в двух случаях:
     * 1) При запуске, когда запрашивать PIN-код не нужно;
     * 2) Когда код введён корректно, и фрагмент PIN-кода необходимо убрать с экрана.
     *
     * @param fragment Фрагмент PIN'а, если он был показан. Иначе null.
     */
    @Override
    public void onPinEntered(PinFragment fragment) {
        // Resetting to 0 ends the negative marker set by showPin, so the next onPause records a
        // real time again.
        timeOfPause = 0;

        // Если был показан фрагмент - убрать его.
        if (fragment != null && isActive()) {
            // FragmentTransaction.commit throws once the activity's state has been saved, and the
            // removal here only happens while isActive() is true.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }

        // Если вводим корректно, начинаем "просить права".
        addOnResumeListener(new Runnable() {
            @Override
            public void run() {

                // Если операция была сохранена, показываем снэкбар
                showSaveEventSnackbarIfNeeded();

                // The flag is cleared before the requests, so resume listeners added by later PIN
                // entries ask nothing. This work waits for the next resume through
                // addOnResumeListener.
                if (mShouldCheckPermissions) {
                    // не спрашиваем повторно
                    mShouldCheckPermissions = false;

                    // The callbacks are null, so nothing waits for the result. The SMS request
                    // goes through the override below, which only reports an error when SMSService
                    // is disabled.
                    checkPermission(PERMISSION_SMS, null);
                    checkPermission(PERMISSION_LOCATION, null);
                }
            }
        });

        // Проверяем, давно ли обновлялись данные.
        reportSyncNotificationIfNeeded();
    }

    /**
     * News events refresh the toolbar dot and the drawer rows, where the help row carries its own
     * indicator.
     */
    public void onEventMainThread(DalreTraAPI.NewsEvent event) {
        updateMenuButtonNewsIndicator();

        if (mMenuAdapter != null) {
            mMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Once the delayed check has run, mSyncNotification is null and the status is dropped. Only
     * SyncEvent.OK refreshes the "updated" label in the drawer.
     */
    public void onEventMainThread(DalreTraAPI.SyncEvent event) {
        if (mSyncNotification != null) {
            mSyncNotification.serverSyncStatus = event.getStatus();
        }

        // После успешной синхронизации обновляем дату в меню
        if (event == DalreTraAPI.SyncEvent.OK) {
            updateSyncText();
        }
    }

    /**
     * Switching to the dashboard waits for the next resume through addOnResumeListener.
     */
    public void onEventMainThread(ShortReportFragment.Event event) {
        addOnResumeListener(new Runnable() {
            @Override
            public void run() {
                selectMenuItem(2);
            }
        });
    }

    /**
     * The code goes to the interactor of the latest plugin run, together with the company. Nothing
     * happens if no run has started yet.
     */
    public void onEventMainThread(SMSService.SmsCodeReceivedEvent event) {
        if (event.getCode() != null && mPluginInteractor != null) {
            mPluginInteractor.setCodeText(event.getCode(), event.getCompany());
        }
    }

    /**
     * The sticky event is removed first, so the hint is shown once per post and not again on a
     * later sticky registration.
     */
    public void onEvent(TimelineFragment.SwipeHintEvent event) {
        DalreTra.getEventBus().removeStickyEvent(event);

        if (mSwipeHint == null) {
            mSwipeHint = findViewById(R.id.swipe_hint);
        }

        if (mSwipeHintLeft == null) {
            mSwipeHintLeft = findViewById(R.id.swipe_left_layout);
        }

        if (mSwipeHintRight == null) {
            mSwipeHintRight = findViewById(R.id.swipe_right_layout);
        }

        if (mSwipeHintLeftRight == null) {
            mSwipeHintLeftRight = findViewById(R.id.swipe_left_right_layout);
        }

        // Closing the hint hides it, sets the field to null so swipe handling no longer touches
        // it, and stores SHOW_HINT_SWIPE as true.
        mSwipeHint.setVisibility(View.VISIBLE);
        View closeButton = mSwipeHint.findViewById(R.id.close_swipe_hint);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwipeHint.setVisibility(View.GONE);
                mSwipeHint = null;

                DalreTra.getSettings().edit()
                    .putBoolean(SHOW_HINT_SWIPE, true)
                    .commit();
            }
        });

    }

    /**
     * Событие синхронизации подключения.
     * @param event Объект события.
     */
    @SuppressWarnings("unused")
    public void onEvent(final ZenPlugin.SyncEvent event) {
        // These events may be posted from the plugin handler thread, so the drawer is updated on
        // the main thread. STATUS_STARTED shows the progress bar and hides the icon, any other
        // status does the reverse, and STATUS_FINISHED also refreshes the sync label.
        DalreTra.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final View syncProgressBar = mDrawer.findViewById(R.id.sync_progress_bar);
                final View syncIcon = mDrawer.findViewById(R.id.sync_icon);
                syncIcon.setVisibility(event.status == ZenPlugin.SyncEvent.STATUS_STARTED ? View.GONE : View.VISIBLE);
                syncProgressBar.setVisibility(event.status != ZenPlugin.SyncEvent.STATUS_STARTED ? View.GONE : View.VISIBLE);
                if (event.status == ZenPlugin.SyncEvent.STATUS_FINISHED) {
                    updateSyncText();
                }
            }
        });
    }

    /**
     * Locks or unlocks both ways of navigating together: swiping between pager pages and opening
     * the drawer.
     */
    public void setMenuEnabled(boolean enable) {
        mViewPager.setSwipeEnabled(enable);
        mDrawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public void showMenu() {
        mDrawerLayout.openDrawer(mDrawer);
    }

    public void closeMenu() {
        mDrawerLayout.closeDrawer(mDrawer);
    }

    /**
     * Returns the modal frame, the top layer, not the content frame that holds menu screens.
     */
    public RelativeLayout getContentView() {
        return mModalFrame;
    }

    public Toolbar getExtraToolbar() {
        return mToolbarExtra;
    }

    public int getSelectedMenuItemPosition() {
        return mMenuSelectedIndex;
    }

    /**
     * Scans the menu array and returns the first matching index, or -1. selectMenuItem ignores a
     * negative position, so a class that is not in the menu selects nothing.
     */
    public int getMenuItemPosition(@NonNull Class<? extends ZenFragment> fragmentClass) {
        for (int i = 0; i < MENU_FRAGMENTS.length; i++) {
            Class<? extends ZenFragment> c = MENU_FRAGMENTS[i];
            if (c != null) {
                if (c == fragmentClass) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void showPin() {
        // -1 marks the PIN as being on screen; onPause and onPinEntered depend on that marker.
        timeOfPause = -1;
        Fragment pinFragment = getSupportFragmentManager().findFragmentByTag(PIN_FRAGMENT_TAG);
        Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.modal_frame);

        // If the tagged PIN fragment exists but something else is on top of the modal frame, it is
        // removed and added again in one transaction so it ends up on top. commitAllowingStateLoss
        // lets this run even after the state has been saved.
        if (pinFragment == null || pinFragment != topFragment) {
            // Если фрагмента всё ещё нет, или открыт не он,
            // Добавляем фрагмент для авторизации пользователя.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (pinFragment == null) {
                pinFragment = new PinFragment();
            } else {
                fragmentTransaction.remove(pinFragment);
            }
            fragmentTransaction.add(R.id.modal_frame, pinFragment, PIN_FRAGMENT_TAG);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Class-based selection with scrollToStart true; the listener gets the fragment once it is on
     * screen.
     */
    public <T extends ZenFragment> void selectMenuItem(@NonNull Class<T> fragmentClass, Processor<T> listener) {
        selectMenuItem(getMenuItemPosition(fragmentClass), true, listener);
    }

    public <T extends ZenFragment> void selectMenuItem(@NonNull Class<T> fragmentClass, boolean scrollToStart, Processor<T> listener) {
        selectMenuItem(getMenuItemPosition(fragmentClass), scrollToStart, listener);
    }

    @Override
    public void showSnackbar(int duration, String text, boolean modal, String action, View.OnClickListener actionListener) {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        View view = null;
        Class<? extends ZenFragment> fragmentClass = mMenuSelectedIndex >= 0 ? MENU_FRAGMENTS[mMenuSelectedIndex] : null;

        // Choosing the anchor: a modal snackbar uses the pager's parent; timeline and accounts use
        // the page view tagged with their class; other entries use the view of the content-frame
        // fragment. If no view is found, nothing is shown and mSnackbar stays null.
        if (modal) {
            view = (View)mViewPager.getParent();
        } else if (fragmentClass == TimelineFragment.class || fragmentClass == AccountListFragment.class) {
            view = mViewPager.findViewWithTag(fragmentClass);
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                view = fragment.getView();
            }
        }

        if (view != null) {
            // A duration of 0 maps to LENGTH_LONG; other values are passed through unchanged.
            mSnackbar = Snackbar.make(view, text, duration == 0 ? Snackbar.LENGTH_LONG : duration);
            if (action != null && actionListener != null) {
                mSnackbar.setAction(action, actionListener);
            }
            mSnackbar.setActionTextColor(ZenUtils.getColor(R.color.orange));
            mSnackbar.show();
        }
    }

    @Override
    public void dismissSnackbar() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
    }

    @Override
    public void setSnackbarText(String text) {
        if (mSnackbar != null) {
            mSnackbar.setText(text);
        }
    }

    @Override
    public void checkPermission(int permission, final Callback callback) {
        // When the SMS service is disabled, no permission is requested. callback.onError(null) is
        // posted to the main thread, so the caller still gets an asynchronous answer.
        if (
            permission == PERMISSION_SMS &&
            !SMSService.isEnabled()
        ) {
            if (callback != null) {
                DalreTra.getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(null);
                    }
                });
            }
        } else {
            super.checkPermission(permission, callback);
        }
    }

    /**
     * Shorthand that scrolls the chosen screen to its start and passes no listener.
     */
    public void selectMenuItem(int newPosition) {
        selectMenuItem(newPosition, true, null);
    }

    protected <T extends ZenFragment> void selectMenuItem(int newPosition, boolean scrollToStart, Processor<T> listener) {
        // A negative position yields no class, so nothing happens. The help entry opens the
        // support FAQs without changing the selected index, so the drawer highlight stays where it
        // was, and it sets skipPIN so returning from the FAQs asks no PIN.
        Class<T> fragmentClass = newPosition >= 0 ? (Class<T>)MENU_FRAGMENTS[newPosition] : null;
        if (fragmentClass != null) {
            if (fragmentClass == HelpFragment.class) {
                // При возврате из помощи PIN не запрашиваем.
                MainActivity.skipPIN = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Support.showFAQs(this);
                    setNewsSeen();
                }
            } else {
                updateMenuButtonNewsIndicator();

                int oldPosition = mMenuSelectedIndex;

                // The index changes before any pager notify, so getCount already sees the new
                // screen when the pager is rebuilt.
                if (newPosition != oldPosition) {
                    mMenuSelectedIndex = newPosition;
                    mMenuAdapter.notifyDataSetChanged();
                }

                if (newPosition == 1 || newPosition == 2 || newPosition == 0) {
                    // Coming from a content-frame screen: that fragment is removed, the timeline
                    // is set to scroll to the top, the sticky timeline event is dropped, and
                    // notifyDataSetChanged rebuilds the three pages because getCount is now 3.
                    if (oldPosition != 1 && oldPosition != 2 && oldPosition != 0) {
                        Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        if (oldFragment != null) {
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.remove(oldFragment);
                            fragmentTransaction.commit();
                        }

                        TimelineFragment.scrollDate = TimelineFragment.SCROLL_DATE_TOP;
                        DalreTra.getEventBus().removeStickyEvent(TimelineFragment.Event.class);
                        mViewPager.getAdapter().notifyDataSetChanged();
                    }

                    // Page for a menu index: 0 to 0, 2 to 2, and 1 to 1.
                    int item = newPosition == 2 ? 2 : newPosition == 0 ? 0 : 1;

                    if (mViewPager.getCurrentItem() != item) {
                        mScrollInverse = true;
                        // When the page has to change, a one-shot listener waits for the pager to
                        // become idle, removes itself and hands the new page's fragment to the
                        // caller's listener.
                        if (listener != null) {
                            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {

                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                                        mViewPager.removeOnPageChangeListener(this);
                                        T fragment = getViewPagerItem(item);
                                        listener.onNext(fragment);
                                    }
                                }
                            });
                        }

                        // An explicit timeline selection with scrollToStart moves the timeline
                        // back to its top date.
                        if (newPosition == 1 && scrollToStart) {
                            TimelineFragment.scrollDate = TimelineFragment.SCROLL_DATE_TOP;
                        }
                        mViewPager.setCurrentItem(item);
                        mScrollInverse = false;
                        // The fragment can be null if the page's view is not in the pager yet, in
                        // which case the scroll is skipped.
                        if (scrollToStart) {
                            ZenFragment fragment = getViewPagerItem(item);
                            if (fragment != null) {
                                fragment.scrollToStart();
                            }
                        }
                    } else if (listener != null) {
                        // Already on the target page: the listener gets the fragment at once,
                        // which can be null if that page's view is not found.
                        T fragment = getViewPagerItem(item);
                        listener.onNext(fragment);
                    }

                    // Pager screens show the pager and the toolbar content and hide the content
                    // frame; the content branch below does the reverse.
                    mToolbarContent.setVisibility(View.VISIBLE);
                    mViewPager.setVisibility(View.VISIBLE);
                    mContentFrame.setVisibility(View.GONE);

                    // Screens are reported only when the index changes, so re-selecting a screen
                    // or swiping onto the same entry reports nothing new.
                    if (newPosition != oldPosition) {
                        reportScreen(newPosition);
                    }
                } else {
                    // If the same class is already in the content frame, it is reused: it is
                    // scrolled to the start on request and passed to the listener.
                    ZenFragment oldFragment = (ZenFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (oldFragment != null && oldFragment.getClass() == fragmentClass) {
                        if (scrollToStart) {
                            oldFragment.scrollToStart();
                        }
                        if (listener != null) {
                            listener.onNext((T)oldFragment);
                        }
                    } else {
                        // Leaving the pager empties it: getCount is now 0, getItemPosition returns
                        // POSITION_NONE and destroyItem removes each page fragment.
                        if (oldPosition == 1 || oldPosition == 2 || oldPosition == 0) {
                            mViewPager.getAdapter().notifyDataSetChanged();
                        }
                        try {
                            // The fragment is built through its public no-argument constructor.
                            // The listener runs when the new fragment resumes, so it gets a live
                            // fragment. A failure is reported, and the visibility switch below
                            // still happens.
                            final T fragment = fragmentClass.getConstructor().newInstance();
                            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                            if (listener != null) {
                                fragment.addOnResumeListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onNext(fragment);
                                    }
                                });
                            }
                            fragmentTransaction.replace(R.id.content_frame, fragment);
                            fragmentTransaction.commit();
                        } catch (Exception e) {
                            DalreTra.reportException(e);
                        }
                    }

                    mContentFrame.setVisibility(View.VISIBLE);
                    mViewPager.setVisibility(View.GONE);
                    mToolbarContent.setVisibility(View.GONE);

                    // сворачивание окна подсказки о свайпе
                    if (mSwipeHint != null) {
                        mSwipeHint.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Setting flag for viewed news
     */
    private void setNewsSeen() {
        // After marking news as seen, both the toolbar dot and the help row's indicator are
        // refreshed.
        DalreTraAPI.setNewsSeen();
        updateMenuButtonNewsIndicator();
        mMenuAdapter.notifyDataSetChanged();
    }

    protected void showSaveEventSnackbarIfNeeded() {
        // The sticky SaveEvent is consumed, so its snackbar shows once. objectState 1 means
        // inserted, 2 updated and any other non-zero value deleted; 0 shows nothing.
        final EditTransactionFragment.SaveEvent event = DalreTra.getEventBus().getStickyEvent(EditTransactionFragment.SaveEvent.class);
        if (event != null) {
            DalreTra.getEventBus().removeStickyEvent(EditTransactionFragment.SaveEvent.class);
        }

        if (event != null && event.objectState != 0) {

            String text = getString(
                event.objectState == 1
                    ? R.string.transaction_inserted
                    : event.objectState == 2
                        ? R.string.transaction_updated
                        : R.string.transaction_deleted
            );

            String action = null;
            View.OnClickListener actionListener = null;

            // The short report is offered as the snackbar action when one exists, and the report
            // hides itself once its done callback fires.
            if (event.shortReport != null && event.objectState != 3) {// нет смысла показывать отчет, если операция удалена
                event.shortReport.addOnDoneListener(new Callback() {
                    @Override
                    public void onCompleted(Object... arguments) {
                        event.shortReport.hide(1);
                    }
                });
                action = getString(R.string.editTransaction_report);
                actionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        event.shortReport.show(getSupportFragmentManager(), R.id.modal_frame, 1, true);
                    }
                };
            }
            showSnackbar(Snackbar.LENGTH_LONG, text, action, actionListener);
        }
    }

    @Override
    protected boolean handleOnBackPressed() {
        // Back press order: the base class, then the open drawer, then the fragment in the modal
        // frame, then the current pager page (indexes 0 to 2) or the content-frame fragment.
        if (!super.handleOnBackPressed()) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                closeMenu();
            } else {
                ZenFragment fragment = (ZenFragment)getSupportFragmentManager().findFragmentById(R.id.modal_frame);
                if (fragment == null) {
                    if (mMenuSelectedIndex >= 0 && mMenuSelectedIndex <= 2) {
                        fragment = getViewPagerItem(mMenuSelectedIndex);
                    } else {
                        fragment = (ZenFragment)getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    }
                }
                // If no fragment consumes the press, the user goes to the timeline. Already on the
                // timeline, false tells the caller the press was not handled here.
                if (fragment == null || !fragment.onBackPressed()) {
                    if (mMenuSelectedIndex != 1) {
                        selectMenuItem(1);
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Finds a page's fragment through the view tagged with its class and then the holder tag on
     * that view. Any position other than 0 or 1 maps to the dashboard. The result is null while
     * the pager is empty.
     */
    private <T extends ZenFragment> T getViewPagerItem(int position) {
        // Берём уже существующий фрагмент по тегу его view (View -> View Holder).
        Class c;
        if (position == 0) {
            c = AccountListFragment.class;
        } else if (position == 1) {
            c = TimelineFragment.class;
        } else {
            c = DashboardFragment.class;
        }
        View view = mViewPager.findViewWithTag(c);
        return view != null ? (T)view.getTag(R.string.view_holder) : null;
    }

    private void initMenu() {
        mDrawer = findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(
            this,
            mDrawerLayout,
            R.string.drawer_open,
            R.string.drawer_close
        ) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Passing 0 instead of the real offset stops the toggle icon from animating while
                // the drawer slides.
                super.onDrawerSlide(drawerView, 0);
            }
        };

        // The toggle listens to the drawer so its icon follows the drawer's open and closed state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Label showing the last server sync time, filled by updateSyncText.
        mSyncText = (TextView) mDrawer.findViewById(R.id.sync_label);

        mMenuAdapter = new BaseAdapter() {
            final Integer TYPE_HEADER = Integer.valueOf(-1);
            final Integer TYPE_SEPARATOR = Integer.valueOf(0);
            final Integer TYPE_MAIN = Integer.valueOf(1);

            @Override
            public int getCount() {
                // One extra row for the header at position 0; every later row maps to
                // MENU_TITLES[position - 1].
                return MENU_TITLES.length + 1;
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
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public boolean isEnabled(int position) {
                // The header and rows with a null title (separators) cannot be clicked.
                return position != 0 && MENU_TITLES[position - 1] != null;
            }

            @Override
            public int getItemViewType(int position) {
                // Type values: -1 for the header, 0 for rows with a title, 1 for null-title rows.
                // onItemClick acts on type 0.
                return position == 0
                    ? TYPE_HEADER
                    : MENU_TITLES[position - 1] != null
                        ? TYPE_SEPARATOR
                        : TYPE_MAIN;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row state depends on the subscription and on the row's position, as computed
                // in getState.
                MenuListItemViewHolder.ViewState state = getState(position);

                // The Integer tag on a recycled view records which layout it holds. The view is
                // reused only when the tag matches, otherwise a fresh layout is inflated.
                Integer tag = convertView != null ? (Integer)convertView.getTag() : null;
                if (position == 0) {
                    MenuListItemHeaderViewHolder holder = new MenuListItemHeaderViewHolder(
                        tag != null && TYPE_HEADER.equals(tag)
                        ? convertView
                        : ZenUtils.inflateLayout(R.layout.main_menu_header_item, parent)
                    );

                    // The header's info button opens a single support FAQ entry.
                    holder.setOnInfoButtonClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Support.showSingleFAQ(MainActivity.this, "15");
                            }
                        }
                    );

                    // The subscribe button opens the subscription fragment in the modal frame and
                    // closes the drawer. A completed purchase saves the user and invalidates the
                    // drawer.
                    holder.setOnSubscribeButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SubscriptionFragment fragment = new SubscriptionFragment();
                            fragment.show(
                                getSupportFragmentManager(),
                                R.id.modal_frame,
                                true,
                                true,
                                new SubscriptionFragment.OnSubscriptionPurchaseListener() {
                                    @Override
                                    public void onSubscriptionPurchaseNeed(boolean result) {
                                        /* ничего не делаем */
                                    }

                                    @Override
                                    public void onSubscriptionPurchaseComplete(Long paidTill) {
                                        Profile.getUser().save();
                                        // Обновляем данные меню
                                        mDrawer.invalidate();
                                    }
                                }
                            );

                            closeMenu();
                        }
                    });

                    holder.itemView.setTag(TYPE_HEADER);
                    return holder.itemView;
                }

                // Null titles yield the plain separator layout, reusing any view that was passed
                // in.
                Integer titleResId = MENU_TITLES[position - 1];
                if (titleResId == null) {
                    return convertView == null ? ZenUtils.inflateLayout(R.layout.list_section_separator, parent) : convertView;
                }

                MenuListItemViewHolder holder = new MenuListItemViewHolder(
                    tag != null && TYPE_MAIN.equals(tag)
                    ? convertView
                    : ZenUtils.inflateLayout(R.layout.main_menu_item, parent)
                );

                // The help row shows the news dot, the row at the selected index is highlighted,
                // and trends, tag report, tag list and merchant list are marked as pro features.
                holder.setLabelText(ZenUtils.getString(titleResId));
                holder
                    .setShowNewsIndicator(
                        MENU_FRAGMENTS[position - 1] == HelpFragment.class
                        && isNewsIndicatorVisible()
                    )
                    .setSelected(position - 1 == mMenuSelectedIndex)
                    .setProFeature(
                        MENU_FRAGMENTS[position - 1] == TrendFragment.class
                        || MENU_FRAGMENTS[position - 1] == TagReportFragment.class
                        || MENU_FRAGMENTS[position - 1] == TagListFragment.class
                        || MENU_FRAGMENTS[position - 1] == MerchantListFragment.class
                    )
                    .updateState(state);

                holder.itemView.setTag(TYPE_MAIN);
                return holder.itemView;
            }

            private MenuListItemViewHolder.ViewState getState(int position) {
                final User user = Profile.getUser();
                assert user != null;

                int remainingPeriodInDays;
                // paidTill is in seconds, hence the factor of 1000 before it becomes a Date. A
                // missing paidTill counts as 0 days, which gives MAIN_OVERDUE.
                if (user.paidTill != null) {
                    remainingPeriodInDays = (int) ZenDate.getIntervalInDays(
                            new Date(),
                            new Date(user.paidTill * 1000)
                    );
                } else {
                    remainingPeriodInDays = 0;
                }

                MenuListItemViewHolder.ViewState state;
                // position here includes the header row. With 11 titles, adapter rows 0 to 8 get
                // MAIN, and rows 9 to 11 (separator, help, settings) get SUPPORT.
                // The main rows follow the paid-till date: the trial badge while the trial lasts,
                // greyed pro rows once the paid time is over.
                if (position < MENU_TITLES.length - 2) {
                    // MAIN_OVERDUE takes precedence over the test-subscription check, so an
                    // expired trial shows as overdue rather than trial.
                    state = remainingPeriodInDays <= 0
                        ? MenuListItemViewHolder.ViewState.MAIN_OVERDUE
                        : user.hasTestSubscription()
                            ? MenuListItemViewHolder.ViewState.MAIN_TRIAL
                            : MenuListItemViewHolder.ViewState.MAIN;
                } else {
                    state = MenuListItemViewHolder.ViewState.SUPPORT;
                }

                return state;
            }
        };

        // подгружаем дату, чтобы по открытию меню знать, показывать индикатор или нет
        DalreTraAPI.getNewsDate();

        ListView menuView = (ListView) mDrawer.findViewById(R.id.menu_list_view);
        menuView.setAdapter(mMenuAdapter);
        menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Only rows with a title react. The row is turned into a MENU_TITLES index by
                // subtracting the header, and the chosen screen is scrolled to its start only when
                // it differs from the current one.
                int itemType = parent.getAdapter().getItemViewType(position);
                if (itemType == 0) {
                    closeMenu();

                    position -= 1;

                    selectMenuItem(position, position != mMenuSelectedIndex, null);
                }
            }
        });

        final View syncProgressBar = mDrawer.findViewById(R.id.sync_progress_bar);
        // A do-nothing click listener makes the progress bar consume its own taps while a sync
        // runs.
        syncProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ничего не делаем.
            }
        });
        final View syncIcon = mDrawer.findViewById(R.id.sync_icon);
        View syncView = mDrawer.findViewById(R.id.sync_layout);
        // A manual sync runs a server sync, then every plugin connection on the plugin handler,
        // then a second server sync, and only after that restores the sync icon.
        syncView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DalreTra.getEventBus().post(new ZenPlugin.SyncEvent(null, ZenPlugin.SyncEvent.STATUS_STARTED));
                syncProgressBar.setVisibility(View.VISIBLE);
                syncIcon.setVisibility(View.GONE);
                DalreTraAPI.sync(new DalreTraAPI.SignInListener() {
                    @Override
                    public void onCompleted(final String error, DalreTraAPI.UserData userData) {
                        ZenPluginHandler.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Сначала обновляем все подключения, а потом
                                // снова синхронизируемся с сервером
                                syncPluginConnections(new Callback() {
                                    @Override
                                    public void onCompleted(Object... arguments) {
                                        DalreTraAPI.sync(new DalreTraAPI.SignInListener() {
                                            @Override
                                            public void onCompleted(String error, DalreTraAPI.UserData userData) {
                                                syncProgressBar.setVisibility(View.GONE);
                                                syncIcon.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        // The error is shown after the plugin step has been queued, so plugins run
                        // even when the first server sync fails.
                        if (error != null) {
                            ZenUtils.message(error);
                        }
                    }
                });
            }
        });

        updateSyncText();
    }

    /**
     * Syncs one connection by id: the database lookup runs on the io scheduler and the run starts
     * from the main thread.
     */
    public void syncPluginConnection(@NonNull final String id, final Callback callback) {
        Observable<List<PluginConnection>> obs = Observable.create(new Observable.OnSubscribe<List<PluginConnection>>() {
            @Override
            public void call(Subscriber<? super List<PluginConnection>> subscriber) {
                List<PluginConnection> connectionsData = new ArrayList<>();
                PluginConnection connection = getPluginConnectionData(id);
                // When no row matches, nothing is emitted, so neither syncPluginConnections nor
                // the callback is reached.
                if (connection != null) {
                    connectionsData.add(connection);
                    subscriber.onNext(connectionsData);
                    subscriber.onCompleted();
                }
            }
        });

        obs.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<List<PluginConnection>>() {
                    @Override
                    public void call(List<PluginConnection> connections) {
                        syncPluginConnections(connections, callback);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure in the lookup is broadcast as a plugin sync error, which
                        // resets the drawer's sync icon.
                        DalreTra.getEventBus().post(new ZenPlugin.SyncEvent(null, ZenPlugin.SyncEvent.STATUS_ERROR));
                    }
                }
        );
    }

    public void syncPluginConnections(Callback callback) {
        syncPluginConnections(null, callback);
    }

    public void syncPluginConnections(@Nullable final List<PluginConnection> connections, final Callback callback) {
        // A fresh interactor for each run is stored in the field, so SMS codes go to the newest
        // run.
        final ZPInteractor interactor = new ZPInteractor();
        mPluginInteractor = interactor;
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                // With no list given, all connections not marked fatal are read from the database.
                final List<PluginConnection> connectionsData = connections != null ? connections : getAllPluginConnectionsData();
                final List<PluginConnection> _connectionsData = new ArrayList<>();

                // Connections that are already running are skipped, and the rest are marked
                // running here, so overlapping calls do not start the same connection twice.
                for (PluginConnection conn : connectionsData) {
                    if (!ZenPlugin.isRunning(conn.id)) {
                        _connectionsData.add(conn);
                        ZenPlugin.setRunning(conn.id) ;
                    }
                }

                // All plugin work runs on the plugin handler, after lost connections are removed
                // and keys are cached.
                ZenPluginHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ZenPlugin.removeLostConnections();
                        ZenPlugin.cacheKeys();
                        // count stays -1 until some plugin returns info, and that value selects
                        // the closing message in the finally block.
                        int count = -1;
                        try {
                            for (PluginConnection data : _connectionsData) {
                                // Устанавливаем плагин, если он не установлен
                                try {
                                    // An installation failure is only reported; building the
                                    // plugin below decides whether the connection is usable.
                                    ZenPluginHandler.installPlugin(data.pluginID);
                                } catch (Exception e) {
                                    DalreTra.reportException(e);
                                }

                                final ZenPlugin plugin;
                                final String companyTitle;
                                // If the plugin cannot be built or has no readable manifest title,
                                // its stored connection is removed and the loop goes on with the
                                // next one.
                                try {
                                    plugin = new ZenPlugin(data.pluginID, data.id, interactor);
                                    companyTitle = plugin.manifest.getTitle();
                                } catch (Exception e) {
                                    DalreTra.reportException(e);

                                    // Иначе мы предполагаем, что информация о плагине повреждена
                                    // и мы ее удаляем с тем, чтобы появилась возможность установить ее заново
                                    ZenPlugin.remove(data.pluginID, data.id);
                                    continue;
                                }

                                try {
                                    // Each plugin shows an indefinite "started" snackbar naming
                                    // the company; the summary in the finally block replaces it.
                                    DalreTra.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (DalreTra.getCurrentActivity() != null) {
                                                DalreTra.getCurrentActivity().showSnackbar(
                                                    Snackbar.LENGTH_INDEFINITE,
                                                    ZenUtils.getString(R.string.zenPlugin_started, companyTitle),
                                                    true,
                                                    null,
                                                    null
                                                );
                                            }
                                        }
                                    });

                                    // A null info counts nothing, and the connection's timestamp
                                    // is left alone.
                                    ZenPlugin.Info info = plugin.run();
                                    if (info != null) {
                                        PluginConnection connection = plugin.getConnection();
                                        if (connection != null) {
                                            // The run time is saved on the connection, and
                                            // getLastImportFromBanksDate later reads it as the
                                            // last bank import.
                                            connection.timestamp = ZenDate.getUnixTimestamp();
                                            connection.saveNow();
                                        }

                                        if (count < 0) {
                                            count = 0;
                                        }

                                        // Example: two plugins return info, the first with 5
                                        // inserted transactions and the second with none, so count
                                        // ends at 5.
                                        if (info.event != null && info.event.inserted != null && info.event.inserted.get(Transaction.class) != null) {
                                            count += info.event.inserted.get(Transaction.class).size();
                                        }
                                        DalreTra.getEventBus().post(new ZenPlugin.SyncEvent(data.id, ZenPlugin.SyncEvent.STATUS_FINISHED));
                                    }
                                } catch (ZPException e) {
                                    try {
                                        // A fatal plugin error marks the connection as fatal,
                                        // which keeps getAllPluginConnectionsData from selecting
                                        // it again.
                                        if (e.fatal) {
                                            WorkWithDataBase.getDb().execSQL("UPDATE `plugin_connection` SET fatal = 'true' WHERE id = ?", new String[]{ plugin.uid });
                                        }
                                    } catch (Exception ex) {
                                        DalreTra.reportException(ex);
                                    }
                                    try {
                                        // If handling the plugin error throws as well, the
                                        // connection is removed.
                                        ZenPluginHandler.handleException(e);
                                    } catch (Exception ex) {
                                        DalreTra.reportException(ex);
                                        ZenPlugin.remove(data.pluginID, data.id);
                                    }
                                } catch (Exception e) {
                                    DalreTra.reportException(e);
                                }
                            }
                        } catch (Exception e) {
                            // синхронизация прервана, итог показываем ниже
                        } finally {
                            // Summary on the main thread: -1 (no plugin returned info) dismisses
                            // the snackbar, 0 shows the plain "finished" text, and n shows the
                            // text with n. The callback runs in every case, also after an
                            // interrupted loop.
                            final int fCount = count;
                            DalreTra.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (fCount >= 0) {
                                        showSnackbar(
                                            Snackbar.LENGTH_LONG,
                                            fCount == 0
                                            ? ZenUtils.getString(R.string.zenPlugin_finished)
                                            : ZenUtils.getString(R.string.zenPlugin_finishedWithCount, fCount),
                                            true,
                                            null,
                                            null
                                        );
                                    } else {
                                        dismissSnackbar();
                                    }

                                    if (callback != null) {
                                        callback.onCompleted();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the plugin id and connection id for one connection. It returns null when no row
     * matches or the query fails, and the cursor is closed in both cases.
     */
    private PluginConnection getPluginConnectionData(@NonNull String id) {
        Cursor cursor = null;

        try {
            String[] args = new String[]{id};
            cursor = WorkWithDataBase.getDb().rawQuery("SELECT pluginID, id FROM `plugin_connection` WHERE id = ? LIMIT 1", args);
            if (cursor.moveToFirst()) {
                PluginConnection connection = new PluginConnection();
                connection.pluginID = ObjectTable.readCursor(String.class, cursor, 0);
                connection.id = ObjectTable.readCursor(String.class, cursor, 1);
                return connection;
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Lists connections whose fatal column is null or 'false'. On a query failure it returns
     * whatever was read up to that point, possibly an empty list.
     */
    private List<PluginConnection> getAllPluginConnectionsData() {
        Cursor cursor = null;
        List<PluginConnection> connections = new ArrayList<>();

        try {
            cursor = WorkWithDataBase.getDb().rawQuery("SELECT pluginID, id FROM `plugin_connection` WHERE fatal IS NULL OR fatal = 'false'", null);
            while (cursor.moveToNext()) {
                PluginConnection connection = new PluginConnection();
                connection.pluginID = ObjectTable.readCursor(String.class, cursor, 0);
                connection.id = ObjectTable.readCursor(String.class, cursor, 1);
                connections.add(connection);
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return connections;
    }

    /**
     * A stored time of 0 leaves just the "updated" label. Otherwise the label gets day, short
     * month, "at" and a zero-padded time; for example, 5 March at 9:07 gives "<updated> 5 <Mar>
     * <at> 09:07".
     */
    private void updateSyncText() {
        String text = getResources().getString(R.string.menu_updated);
        // The timestamp is used as milliseconds by Calendar.setTimeInMillis.
        long lastSyncTime = OAuthUtils.getLastSynchronizationTimestamp();
        if (lastSyncTime != 0) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(lastSyncTime);
            text += " " + calendar.get(Calendar.DAY_OF_MONTH) + " " +
                ZenUtils.getMonthShortTitle(calendar.get(Calendar.MONTH));
            text += " " + getResources().getString(R.string.menu_at) + " ";
            text += calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "";
            text += calendar.get(Calendar.HOUR_OF_DAY);
            text += ":";
            text += calendar.get(Calendar.MINUTE) < 10 ? "0" : "";
            text += calendar.get(Calendar.MINUTE);
        }
        mSyncText.setText(text);
    }

    /**
     * Если последнее обновление данных произошло больше определённого времени назад,
     * выводим уведомление о том, что нужно обновить данные.
     */
    private void reportSyncNotificationIfNeeded() {
        // Runs at most once per activity instance. The first delayed run sets mSyncNotification to
        // null, so later PIN entries skip both the scheduling and the check.
        if (mSyncNotification != null) {
            // The field keeps taking the sync statuses of the next 3 seconds.
            final SyncNotification syncNotification = mSyncNotification;

            // проверяем с задержкой в 3 секунды
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A second run queued within the same 3 seconds finds the field already null
                    // and stops here.
                    if (mSyncNotification == null) {
                        return;
                    }
                    mSyncNotification = null;
                    // The client timestamp is in seconds and is converted to a Date before the
                    // background step.
                    final Date lastServerSyncDate = new Date(OAuthUtils.getLastClientTimestamp() * 1000L);
                    DalreTra.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            syncNotification.lastBankSyncDate = getLastImportFromBanksDate();

                            String message = null;
                            String toastMessage = null;

                            View.OnClickListener listener = null;

                            // A server sync that has not reported OK is checked first, against the
                            // last client timestamp. The bank date is checked only after a
                            // successful server sync.
                            if (syncNotification.serverSyncStatus != DalreTraAPI.SyncEvent.STATUS_OK) {
                                // Integer division of milliseconds gives whole days; for example,
                                // 60 hours gives 2, which reaches the two-day server threshold.
                                long countDays = (new Date().getTime() - lastServerSyncDate.getTime()) / 86400 / 1000;
                                if (countDays >= 2) {
                                    message = getString(R.string.main_activity_server_sync_notification, String.valueOf(countDays));
                                    toastMessage = getString(R.string.main_activity_toast_sync_notification, String.valueOf(countDays));

                                    listener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            DalreTraAPI.sync(new DalreTraAPI.SignInListener() {
                                                @Override
                                                public void onCompleted(String error, DalreTraAPI.UserData userData) {
                                                    if (error != null) {
                                                        ZenUtils.message(error);
                                                    }
                                                }
                                            });
                                        }
                                    };
                                }
                            } else if (syncNotification.lastBankSyncDate != null) {
                                // The bank import needs 3 whole days. A null date, meaning no
                                // linked connection or a query failure, shows nothing.
                                long countDays = (new Date().getTime() - syncNotification.lastBankSyncDate.getTime()) / 86400 / 1000;
                                if (countDays >= 3) {
                                    message = getString(R.string.main_activity_bank_sync_notification, String.valueOf(countDays));
                                    toastMessage = getString(R.string.main_activity_toast_bank_sync_notification, String.valueOf(countDays));

                                    listener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The action re-runs every plugin connection without a
                                            // completion callback.
                                            syncPluginConnections(null);
                                        }
                                    };
                                }
                            }

                            if (message != null) {
                                final String finalMessage = message;
                                final View.OnClickListener finalListener = listener;
                                final String finalToastMessage = toastMessage;
                                // The snackbar is shown only while the timeline is both selected
                                // and the visible page, and it is dismissed after 9 seconds.
                                // Otherwise a long toast carries the message.
                                DalreTra.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // показываем snackbar только если находимся на экране таймлайна
                                        if (mMenuSelectedIndex == 1 && mViewPager.getCurrentItem() == 1) {
                                            showSnackbar(Snackbar.LENGTH_INDEFINITE, finalMessage, ZenUtils.getString(R.string.main_activity_sync_now), finalListener);

                                            // таймер на отмену показа snackbar
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dismissSnackbar();
                                                }
                                            }, 9000);
                                        } else {
                                            Toast.makeText(MainActivity.this, finalToastMessage, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }, 3000);
        }
    }

    /**
     * Returns the newest timestamp among plugin connections linked to an account, or null when
     * there are none or the query fails. Example: timestamps 100, 300 and 200 give Date(300000).
     */
    private Date getLastImportFromBanksDate() {
        String query = "SELECT p.timestamp " +
                "FROM account AS a " +
                "CROSS JOIN `plugin_connection` AS p " +
                "ON a.pluginConnection = p.id";
        Cursor cursor = null;

        try {
            cursor = WorkWithDataBase.getDb().rawQuery(query, null);

            if (cursor.moveToFirst()) {
                long lastTimeStamp = -1;
                do {
                    if (lastTimeStamp < cursor.getLong(0)) {
                        lastTimeStamp = cursor.getLong(0);
                    }
                } while (cursor.moveToNext());

                return new Date(lastTimeStamp * 1000);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Position 0 reports the accounts screen name; every other position, including the dashboard,
     * reports the operations name.
     */
    private void reportScreen(int position) {
        DalreTra.reportScreen(position == 0 ? "Счета" : "Операции");
    }

    /**
     * Runs only while the hint is visible and its views are found. All three direction views are
     * hidden, then the one for the new page fades in and the one for the previous page fades out
     * over 500 ms.
     */
    private void changeSwipeHintIfNeeded(int newPosition, int previousPosition) {
        if (
            mSwipeHint != null &&
            mSwipeHintLeft != null &&
            mSwipeHintRight != null &&
            mSwipeHint.getVisibility() == View.VISIBLE
        ) {
            mSwipeHintRight.setVisibility(View.GONE);
            mSwipeHintLeft.setVisibility(View.GONE);
            mSwipeHintLeftRight.setVisibility(View.GONE);

            // Page 0 uses the left hint, page 1 the left-and-right hint, and page 2 the right
            // hint, so positions index this array directly.
            final View[] viewArray = {mSwipeHintLeft, mSwipeHintLeftRight, mSwipeHintRight};

            final View fadedInView = viewArray[newPosition];
            final View fadedOutView = viewArray[previousPosition];

            Animation fadeInAnimation = new AlphaAnimation(0, 1);
            fadeInAnimation.setDuration(500);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fadedInView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            Animation fadeOutAnimation = new AlphaAnimation(1,0);
            fadeOutAnimation.setDuration(500);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fadedOutView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // The animations start only when the view is not already in its end state.
            if (fadedInView.getVisibility() != View.VISIBLE) {
                fadedInView.startAnimation(fadeInAnimation);
            }

            if (fadedOutView.getVisibility() != View.INVISIBLE) {
                fadedOutView.startAnimation(fadeOutAnimation);
            }
        }
    }

    /**
     * The stub is looked up once. ViewStub.inflate replaces the stub in its parent, so a stub that
     * still has a parent has not been inflated yet.
     */
    public View getToolbarBlurView() {
        if (mToolbarBlur == null) {
            mToolbarBlur = (ViewStub)findViewById(R.id.floating_button_toolbar_shadow);
        }

        return mToolbarBlur.getParent() != null ? mToolbarBlur.inflate() : mToolbarBlur;
    }

    public View getToolbarShadow() {
        return mToolbarShadow;
    }

    public View getSwipeHint() {
        return mSwipeHint;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called as widgets render; ids are kept until the dashboard page next settles and are
     * reported then.
     */
    public void addRenderedWidget(Integer renderedWidget) {
        mRenderedWidgets.add(renderedWidget);
    }

    /**
     * Below Ice Cream Sandwich there is no indicator. Otherwise it shows when news has never been
     * seen, or when the news date is later than the seen date.
     */
    private boolean isNewsIndicatorVisible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                (DalreTraAPI.getNewsSeenDate() == null
                        || (DalreTraAPI.getNewsDate() != null
                        && DalreTraAPI.getNewsDate().compareTo(DalreTraAPI.getNewsSeenDate()) > 0));
    }

    /**
     * Does nothing before the indicator view has been found in initLayout.
     */
    private void updateMenuButtonNewsIndicator() {
        if (mNewsIndicator != null) {
            mNewsIndicator.setVisibility(isNewsIndicatorVisible() ? View.VISIBLE : View.GONE);
        }
    }
}
