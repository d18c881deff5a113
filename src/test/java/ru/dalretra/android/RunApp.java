package ru.dalretra.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import de.greenrobot.event.EventBus;

import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.server.ApiServer;
import ru.dalretra.server.PluginHandler;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: launches the activity that the manifest marks MAIN/LAUNCHER, as Android
 * would, against the replacement of the app's server, follows the activities it starts, and prints what the screen
 * shows. Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RunApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app's start runs against the replacement of its server, started here on 127.0.0.1. */
    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start();
        ru.dalretra.android.sms.Inbox.formats(server);
        DalreTra.getSettings().edit().putString(DalreTraAPI.SERVER_URL_KEY, server.url()).commit();
        try {
            PluginHandler.register(server);
            System.out.println(describe(start()));
        } finally {
            server.stop();
        }
    }

    /** Launches the activity of the intent and the ones it hands on to; returns what the last one shows. */
    public static String screen(Intent intent) {
        return describe(start(intent));
    }

    /** The app's start: launches the launcher activity and the ones it hands on to; returns the last one once its loads have run. */
    public static Activity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        return start(launch.setClassName(launch.getPackage(), found.get(0).activityInfo.name));
    }

    /** Launches the activity of the intent and the ones it hands on to; returns the last one. */
    public static Activity start(Intent intent) {
        restartEventDelivery();
        Activity activity = null;
        for (int hops = 0; intent != null && hops < 5; hops++) {
            try {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Taps.settle();
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        return activity;
    }

    /**
     * The app's event bus outlives a test, the main looper's messages don't: a delivery to the main thread that an
     * earlier test left queued would hold back every later one. Such a stalled delivery is started again.
     */
    private static void restartEventDelivery() {
        try {
            Field field = EventBus.class.getDeclaredField("mainThreadPoster");
            field.setAccessible(true);
            Handler poster = (Handler) field.get(DalreTra.getEventBus());
            Field active = poster.getClass().getDeclaredField("handlerActive");
            active.setAccessible(true);
            synchronized (poster) {
                if (active.getBoolean(poster) && !poster.hasMessages(0)) {
                    poster.sendMessage(poster.obtainMessage());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts and controls of the activity's window. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof CompoundButton ? "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] "
                    : view instanceof android.widget.Button || view.isClickable() ? "[button] " : "";
            out.append("  ").append(kind).append(((TextView) view).getText()).append('\n');
        } else if (view.isClickable() && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
            out.append("  [control ").append(view.getClass().getSimpleName()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
