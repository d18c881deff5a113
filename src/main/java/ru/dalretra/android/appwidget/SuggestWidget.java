/*
 * A home-screen widget that shows one account's title and balance. It hides the balance again
 * after `DELAY` ms, cycles to the next account when the title is tapped, and offers a plus button.
 * Per-widget state lives in shared preferences under keys made of the widget id plus a suffix.
 * `UpdateService` runs redraws on the main thread handler. Redraws happen at once for a full
 * refresh, or after `DELAY` for hiding, where it first rechecks the stored timestamp. While any
 * instance exists, one provider object is registered on the event bus so that account events
 * rebuild the cached `accountIds` order and redraw all widgets.
 */
package ru.dalretra.android.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.RemoteViews;

import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EnterActivity;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;

public class SuggestWidget extends AppWidget {

    /**
     * How long, in milliseconds, a shown balance stays visible before `UpdateService` masks it.
     */
    private static final long DELAY = 5000;

    private static final String SETTINGS_NAME = "accountWidget";
    private static final String WIDGET_ID_KEY = SETTINGS_NAME + ".widgetId";
    /**
     * Used both as the hide-delay service action and, with the widget id appended, as the tap
     * action on the sum label.
     */
    private static final String SHOW_BALANCE_ACTION = "ru.dalretra.android.action.showBalance";
    private static final String ACCOUNT_ID_KEY = SETTINGS_NAME + ".accountId";
    private static final String NEXT_ACCOUNT_ACTION = "ru.dalretra.android.action.nextAccount";
    private static final String TIMESTAMP_KEY = SETTINGS_NAME + ".timestamp";

    public static final String ADD_TRANSACTION_ACTION_SOURCE_SUGGEST = "ru.dalretra.android.suggest";
    public static final String ADD_TRANSACTION_ACTION_SOURCE_SUGGEST_PLUS = "ru.dalretra.android.suggestPlus";

    /**
     * Cached title-sorted order of eligible account ids used for cycling. It is null until first
     * built and is reset by account events.
     */
    public static ArrayList<String> accountIds;

    /**
     * The provider instance currently registered on the event bus, or null.
     */
    private static SuggestWidget subscriber;


    /**
     * Called by the event bus on the main thread. Only account events matter: they drop the cache
     * and redraw every placed instance with its balance shown.
     */
    public void onEventMainThread(DalreTra.Event event) {

        if (event.code == Account.EVENT_CODE) {
            accountIds = null;

            Context context = DalreTra.getContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SuggestWidget.class));
            if (widgetIds != null && widgetIds.length > 0) {
                updateWidgets(context, appWidgetManager, widgetIds);
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only broadcasts built by this class carry a widget id. Standard widget broadcasts go to
        // the superclass below.
        int widgetId = intent.getIntExtra(WIDGET_ID_KEY, -1);
        if (widgetId != -1) {
            Profile.load();
            if (Profile.getUser() == null) {
                // запросить авторизацию
                Intent authIntent = new Intent(context, EnterActivity.class);
                authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(authIntent);
            } else if (intent.getAction().startsWith(NEXT_ACCOUNT_ACTION)) {
                // The previous account comes from the tapped intent's extra, and the newly chosen
                // one is drawn with its balance shown.
                String prevId = intent.getStringExtra(ACCOUNT_ID_KEY);
                updateWidget(context, null, null, widgetId, getNextAccount(prevId), true);
            } else {
                // баланс, показанный менее DELAY назад, скрывается; иначе показывается
                long timestamp = getSettings().getLong(widgetId + TIMESTAMP_KEY, 0);
                // True when the balance was never shown (timestamp 0) or was shown at least
                // `DELAY` ago. The tap then shows it; otherwise the tap hides it right away.
                boolean isHidden = timestamp + DELAY <= ZenDate.getMillis();
                updateWidget(context, null, null, widgetId, null, isHidden);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes only the per-widget keys for deleted instances and leaves those of remaining
        // instances intact.
        SharedPreferences.Editor editor = getSettings().edit();
        for (int i : appWidgetIds) {
            editor.remove(i + ACCOUNT_ID_KEY);
            editor.remove(i + TIMESTAMP_KEY);
        }
        editor.apply();
    }

    @Override
    public void onEnabled(Context context) {
        registerSubscriber();
    }

    /**
     * The static `subscriber` keeps a second provider object from registering while one already
     * is. Registration errors from the bus are swallowed, leaving `subscriber` null.
     */
    private void registerSubscriber() {
        try {
            if (subscriber == null) {
                DalreTra.getEventBus().register(this);
                subscriber = this;
            }
        } catch (EventBusException e) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance is removed: stop listening and wipe all stored widget
        // state.
        if (subscriber != null) {
            DalreTra.getEventBus().unregister(subscriber);
            subscriber = null;
        }
        getSettings().edit().clear().apply();
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {

        SharedPreferences.Editor editor = getSettings().edit();
        // Old and new ids are paired by array index. Each old account and timestamp entry is moved
        // to its new id, with a fixed default id and 0 used when nothing was stored.
        for (int i = 0; i < oldWidgetIds.length; i++) {
            String oldAccountIdKey = oldWidgetIds[i] + ACCOUNT_ID_KEY;
            String oldTimestampKey = oldWidgetIds[i] + TIMESTAMP_KEY;
            String newAccountIdKey = newWidgetIds[i] + ACCOUNT_ID_KEY;
            String newTimestampKey = newWidgetIds[i] + TIMESTAMP_KEY;
            String accountId = getSettings().getString(oldAccountIdKey, "00000000-0000-0000-0000-000000000000");
            long timestamp = getSettings().getLong(oldTimestampKey, 0);
            editor.remove(oldAccountIdKey);
            editor.remove(oldTimestampKey);
            editor.putString(newAccountIdKey, accountId);
            editor.putLong(newTimestampKey, timestamp);
        }
        editor.apply();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        registerSubscriber();
        // Blanks both labels at once so stale text is not shown until the service redraws each
        // widget.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.suggest_widget);
        widgetView.setTextViewText(R.id.text_label, null);
        widgetView.setTextViewText(R.id.sum_label, null);
        appWidgetManager.updateAppWidget(appWidgetIds, widgetView);

        // This intent has no action, so the service refreshes immediately rather than hiding after
        // a delay.
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra(WIDGET_ID_KEY, appWidgetIds);
        context.startService(intent);
    }

    private static SharedPreferences getSettings() {
        return DalreTra.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    private static void updateWidgets(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // One shared editor batches the preference writes for all widgets into a single `apply`.
        SharedPreferences.Editor editor = getSettings().edit();
        for (int id : appWidgetIds)
            updateWidget(context, appWidgetManager, editor, id, null, true);
        editor.apply();
    }

    private static void updateWidget(final Context context, AppWidgetManager appWidgetManager, SharedPreferences.Editor editor, int widgetId, Account account, boolean showBalance) {
        // When the caller supplies no editor, this call owns the one it creates and applies it at
        // the end.
        boolean autoCommit = editor == null;

        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        }
        if (editor == null) {
            editor = getSettings().edit();
        }
        // With no account given, the widget keeps its stored account. If that account no longer
        // exists, it falls back to the first one from `getNextAccount`.
        if (account == null) {
            Profile.load();
            account = Profile.getAccount(getSettings().getString(widgetId + ACCOUNT_ID_KEY, null));
            if (account == null) {
                account = getNextAccount(null);
            }
        }
        if (account != null) {
            editor.putString(widgetId + ACCOUNT_ID_KEY, account.id);
        } else {
            editor.remove(widgetId + ACCOUNT_ID_KEY);
        }

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.suggest_widget);
        // Each click target carries the widget id; the title target also carries the current
        // account id so the next tap can advance from it.
        widgetView.setOnClickPendingIntent(R.id.sum_label, getShowBalanceIntent(context, widgetId));
        String accountId = account != null ? account.id : null;
        widgetView.setOnClickPendingIntent(R.id.plus_button, getPlusIntent(context, SuggestWidget.class, widgetId, accountId));
        widgetView.setOnClickPendingIntent(R.id.text_label, getNextAccountIntent(context, widgetId, accountId));
        widgetView.setTextViewText(R.id.text_label, account == null ? "" : account.title);
        // A hidden balance is masked with asterisks. A shown balance is the formatted sum plus the
        // instrument symbol, for example "1 200 ₽".
        widgetView.setTextViewText(R.id.sum_label, account == null ? "" : (!showBalance ? "*****" : ZenUtils.getFormattedSum(account.balance) + " " + account.getInstrument().getSymbol()));
        appWidgetManager.updateAppWidget(widgetId, widgetView);

        // Storing 0 when hidden makes the next tap on the sum show the balance again.
        editor.putLong(widgetId + TIMESTAMP_KEY, showBalance ? ZenDate.getMillis() : 0);

        // Every shown balance schedules a delayed hide check for this widget only.
        if (showBalance) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.setAction(SHOW_BALANCE_ACTION);
            intent.putExtra(WIDGET_ID_KEY, new int[]{widgetId});
            context.startService(intent);
        }
        if (autoCommit) {
            editor.apply();
        }
    }

    private static PendingIntent getShowBalanceIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, SuggestWidget.class);
        // Appending the widget id keeps each instance's pending intent distinct, since intent
        // matching ignores extras. Otherwise `FLAG_UPDATE_CURRENT` would overwrite another
        // widget's extras.
        intent.setAction(SHOW_BALANCE_ACTION + widgetId);
        intent.putExtra(WIDGET_ID_KEY, widgetId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getNextAccountIntent(Context context, int widgetId, String prevId) {
        Intent intent = new Intent(context, SuggestWidget.class);
        intent.setAction(NEXT_ACCOUNT_ACTION + widgetId);
        intent.putExtra(ACCOUNT_ID_KEY, prevId);
        intent.putExtra(WIDGET_ID_KEY, widgetId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the account after `prevId` in title order, the first account when `prevId` is null
     * or not found, and wraps from the last to the first. Returns null when there is no user or no
     * eligible account.
     */
    private static Account getNextAccount(String prevId) {
        Account account = null;
        // The same fixed id that `onRestored` uses as its default is treated like having no
        // previous account.
        if (prevId != null && prevId.equals("00000000-0000-0000-0000-000000000000")) {
            prevId = null;
        }
        boolean found = false;
        // On first use, builds the cache from accounts that count in the balance and have no role
        // or the current user's role.
        if (accountIds == null) {
            Profile.load();
            if (!(Profile.getUser() == null || Profile.accounts.size() == 0)) {
                accountIds = new ArrayList<>();
                ArrayList<Account> list = new ArrayList<>();
                for (Account entry : Profile.accounts.values()) {
                    if (entry.isInBalance() && (entry.role == null || entry.role.equals(Profile.getUser().lid))) {
                        list.add(entry);
                    }
                }
                if (list.size() > 0) {
                    Collections.sort(list, new Comparator<Account>() {
                        @Override
                        public int compare(Account o1, Account o2) {
                            return o1.title.compareToIgnoreCase(o2.title);
                        }
                    });
                    for (Account account1 : list) {
                        if (account == null) {
                            // Picks the entry right after the id just appended. With sorted A, B,
                            // C and prev B, C is chosen; with prev C nothing matches and `found`
                            // stays false.
                            if (prevId == null || (accountIds.size() > 0) && accountIds.get(accountIds.size() - 1).equals(prevId)) {
                                account = account1;
                                found = true;
                            }
                        }
                        accountIds.add(account1.id);
                    }
                    // Wraps to the first account when `prevId` was last or absent.
                    if (!found) {
                        account = list.get(0);
                    }
                }
            }

        } else {
            // Cached path: ids whose accounts no longer exist are skipped.
            if (accountIds.size() > 0) {
                Profile.load();
                Account compare = null;
                Account first = null;
                for (String entry : accountIds) {
                    if ((account = Profile.getAccount(entry)) == null) {
                        continue;
                    } else if (prevId != null && (compare == null || !prevId.equals(compare.id))) {
                        compare = account;
                        if (first == null) {
                            first = account;
                        }
                        continue;
                    }
                    return account;
                }
                // No successor was found, so it wraps to the first existing account; this is null
                // if none exist.
                return first;
            } else {
                return account;
            }
        }
        return account;
    }


    /**
     * A started service that only defers widget work onto the main thread handler and stops itself
     * afterwards.
     */
    public static class UpdateService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, final int startId) {

            final int[] widgetIds = intent.getIntArrayExtra(WIDGET_ID_KEY);
            // Only the exact action is a hide request. Intents without an action do a full
            // refresh.
            final boolean hideBalance = SHOW_BALANCE_ACTION.equals(intent.getAction());
            DalreTra.getMainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    // A null or empty id array means every placed instance of this widget.
                    int[] targetIds = widgetIds != null && widgetIds.length > 0 ? widgetIds : appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), SuggestWidget.class));
                    if (hideBalance) {
                        for (int widgetId : targetIds) {
                            // The timestamp is rechecked after the delay, so a balance shown again
                            // in the meantime, which has a newer timestamp, is not hidden early.
                            long timestamp = getSettings().getLong(widgetId + TIMESTAMP_KEY, 0);
                            boolean isHidden = timestamp + DELAY <= ZenDate.getMillis();
                            if (isHidden) {
                                updateWidget(getApplicationContext(), appWidgetManager, null, widgetId, null, false);
                            }
                        }

                    } else {
                        updateWidgets(getApplicationContext(), appWidgetManager, targetIds);
                    }
                    // Stops only if no newer start request arrived after this one.
                    stopSelf(startId);
                }
            }, hideBalance ? DELAY : 0);
            // If the process dies before `stopSelf`, the system restarts the service with the same
            // intent, so the pending refresh or hide still runs.
            return START_REDELIVER_INTENT;
        }
    }
}
