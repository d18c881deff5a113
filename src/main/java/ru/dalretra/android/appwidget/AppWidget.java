package ru.dalretra.android.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.activities.EnterActivity;
import ru.dalretra.android.fragments.EditTransactionFragment;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.MoneyObject;

/**
 * Base of the home screen widgets. Their "plus" button broadcasts to the widget itself, which
 * then opens the editor of a new outcome, on the widget's account when it has one.
 */
public class AppWidget extends AppWidgetProvider {

    private static final String ADD_TRANSACTION_ACTION = "ru.dalretra.android.action.addTransaction";
    private static final String EXTRA_ACCOUNT_ID = "ru.dalretra.android.extra.accountId";
    private static final String EXTRA_SOURCE = "ru.dalretra.android.extra.source";

    /**
     * The widget id is the request code, so every widget keeps its own account. accountId may be
     * null.
     */
    public static PendingIntent getPlusIntent(Context context, Class<? extends AppWidget> widgetClass, int widgetId, String accountId) {
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(ADD_TRANSACTION_ACTION);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_SOURCE, widgetClass == SuggestWidget.class ?
                SuggestWidget.ADD_TRANSACTION_ACTION_SOURCE_SUGGEST_PLUS : PlusWidget.ADD_TRANSACTION_ACTION_SOURCE_PLUS);
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ADD_TRANSACTION_ACTION.equals(intent.getAction())) {
            Profile.load();
            Intent activityIntent;
            if (Profile.getUser() == null) {
                // запросить авторизацию
                activityIntent = new Intent(context, EnterActivity.class);
            } else {
                EditTransactionFragment.EditEvent event = new EditTransactionFragment.EditEvent();
                event.type = MoneyObject.Direction.outcome;
                event.defaultAccount = intent.getStringExtra(EXTRA_ACCOUNT_ID);
                event.comeFromWizard = false;
                activityIntent = EditActivity.getIntent(context, event);
                DalreTra.reportEvent("widgets", "add_transaction", intent.getStringExtra(EXTRA_SOURCE));
            }
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        } else {
            super.onReceive(context, intent);
        }
    }
}
