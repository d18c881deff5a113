/*
 * A home-screen widget with only a plus button. On each update it binds every instance to the same
 * pending intent from the base class, built with widget id 0 and no account.
 */
package ru.dalretra.android.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import ru.dalretra.android.R;

public class PlusWidget extends AppWidget {

    public static final String ADD_TRANSACTION_ACTION_SOURCE_PLUS = "ru.dalretra.android.plus";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Built once outside the loop because it does not depend on the widget id.
        PendingIntent pi = getPlusIntent(context, getClass(), 0, null);
        for (int id : appWidgetIds) {
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.plus_widget);
            widgetView.setOnClickPendingIntent(R.id.plus_button, pi);
            appWidgetManager.updateAppWidget(id, widgetView);
        }
    }
}
