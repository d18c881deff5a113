/*
 * Checks the evening reminder. The main screen schedules a daily alarm for 21:00, and the test
 * fires it by hand and reads the posted notifications from the shadow notification manager. Each
 * notification's tap intent is replayed into a new MainActivity to see which screen it opens for a
 * result. The saved expense's result is delivered by hand to check the snackbar. Each test begins
 * with ShellSteps.newProcess, and the second test also calls it between its stages.
 */
package ru.dalretra.android.support;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.dalretra.android.AlarmReceiver;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.AccountCorrectionActivity;
import ru.dalretra.android.activities.EditTransactionActivity;
import ru.dalretra.android.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The application's notification manager, whose shadow lists every notification posted.
     */
    private final NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh process state.
        ShellSteps.newProcess();
    }

    /** The evening alarm the main screen scheduled goes off. */
    private void evening() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Finds the alarm by its action, checks that it fires at 21:00 and repeats daily, then
        // sends it and idles 100 ms so that the receiver runs. It throws if no such alarm was
        // scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (AlarmReceiver.ACTION_CHECK_NOTIFICATIONS.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.triggerAtTime);
                assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
                alarm.operation.send();
                ShellSteps.idle(100);
                return;
            }
        }
        throw new AssertionError("no evening alarm");
    }

    /** The intent that a tap on the notification starts. */
    private Intent tap(Notification notification) {
        // The intent saved in the notification's content PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The screen the main screen opened for its result. */
    private ShadowActivity.IntentForResult opened(MainActivity main) {
        // Drains the intents started for a result until one has request code 7500, skipping the
        // others, and returns null if none has it.
        for (ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult(); r != null;
             r = shadowOf(main).getNextStartedActivityForResult()) {
            if (r.requestCode == 7500) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void theEveningReminderOpensANewExpenseAndTheSavedOneShowsInASnackbar() throws Exception {
        SignedIn.profile(null);
        String cash = ShellSteps.cash();
        ShellSteps.spend(cash, "100", 1);
        // Launching and then backgrounding the main screen schedules the alarm that evening()
        // looks for.
        ShellSteps.launch().pause().stop();

        evening();
        List<Notification> shown = shadowOf(tray).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.notif2day), shadowOf(shown.get(0)).getContentText());
        // A second firing right after the first adds no notification.
        evening();
        assertEquals("at most one reminder an hour", 1, shadowOf(tray).getAllNotifications().size());

        // Replays the notification tap into a new main screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap(shown.get(0))).setup();
        ShellSteps.idle(500);
        ShadowActivity.IntentForResult editor = opened(main.get());
        assertEquals(EditTransactionActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The routing extra is gone from the main screen's intent once it has opened the editor.
        assertTrue(!main.get().getIntent().hasExtra(NotificationUtils.INTENT_MESSAGE_TAG_KEY));

        main.pause().stop();
        // The editor is built from the intent the main screen started, and its first field takes
        // 150.
        ActivityController<EditTransactionActivity> edit = Robolectric.buildActivity(EditTransactionActivity.class, editor.intent).setup();
        ShellSteps.idle(500);
        ShellSteps.first(edit.get().getWindow().getDecorView(), EditText.class).setText("150");
        edit.get().findViewById(R.id.save_item).performClick();
        ShellSteps.idle(1000);
        assertTrue(edit.get().isFinishing());
        // The result is delivered by hand between restart and resume. The snackbar text and a
        // second cash transaction, the 150 beside the earlier 100, are then expected.
        main.restart();
        shadowOf(main.get()).receiveResult(editor.intent, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        main.resume();
        ShellSteps.idle(1000);

        assertTrue(RunApp.describe(main.get()).contains(app.getString(R.string.transaction_inserted)));
        assertEquals(2, ShellSteps.count("SELECT id FROM `transaction` WHERE outcomeAccount = ?", cash));
    }

    @Test
    public void aReminderIsDueAfterOneOrTwoEmptyDaysAndItsTapRoutesByKind() throws Exception {
        SignedIn.profile();
        String cash = ShellSteps.cash();
        ShellSteps.launch().pause().stop();

        // Nothing recorded in the last four days: no reminder, and none for the next hour either.
        ShellSteps.spend(cash, "10", 5);
        evening();
        ShellSteps.spend(cash, "10", 3);
        evening();
        assertEquals(0, shadowOf(tray).getAllNotifications().size());

        // Three empty days after one with an expense: the balance correction.
        ShellSteps.newProcess();
        // After the new process the same alarm posts the three-day text, and its tap opens
        // AccountCorrectionActivity.
        evening();
        Notification threeDays = shadowOf(tray).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notif3day), shadowOf(threeDays).getContentText());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(threeDays)).setup().get();
        ShellSteps.idle(500);
        assertEquals(AccountCorrectionActivity.class.getName(), opened(main).intent.getComponent().getClassName());

        // An expense today: no reminder.
        ShellSteps.spend(cash, "10", 0);
        ShellSteps.newProcess();
        evening();
        // One notification is still listed, so this firing posts nothing new.
        assertEquals(1, shadowOf(tray).getAllNotifications().size());

        // A news notification opens the help centre's news and marks the news seen.
        MainActivity news = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(NotificationUtils.INTENT_MESSAGE_TAG_KEY, NotificationUtils.TAG_NEWS)).setup().get();
        ShellSteps.idle(500);
        // The news tag routes to the help centre's news activity and records a news-seen date.
        assertTrue(ShellSteps.started(news).contains("com.helpshift.support.activities.ParentActivity"));
        assertNotNull(ru.dalretra.android.controlaouth.DalreTraAPI.getNewsSeenDate());
    }
}
