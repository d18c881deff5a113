package ru.dalretra.android.holders;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.fragments.DashboardFragment;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.Transaction;

import static org.robolectric.Shadows.shadowOf;

/** The dashboard page of a signed-in app started from its launcher, and operations saved as the app saves them. */
public class Dashboard {

    /** Signs in, starts the app and shows the dashboard (menu position 2). */
    public static MainActivity open() throws Exception {
        SignedIn.profile();
        MainActivity activity = (MainActivity) RunApp.start();
        activity.selectMenuItem(2);
        pagerSettles(activity);
        settle();
        return activity;
    }

    /** Runs the background threads' and the main thread's pending work until both are done. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(20); // the widgets' io work (RxJava)
            CountDownLatch done = new CountDownLatch(1);
            DalreTra.runInBackground(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The pager's paging animation runs in frames that Robolectric does not draw: runs them (the pager's own
     * computeScroll each 16 ms) until the pager comes to rest.
     */
    public static void pagerSettles(MainActivity activity) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            activity.getViewPager().computeScroll();
        }
    }

    /** Saves an operation of the account (income, outcome) on the date, with the tag if any, as the app saves one. */
    public static Transaction op(String account, String income, String outcome, Date date, String tag) throws Exception {
        Transaction t = new Transaction();
        t.user = Profile.getUserId();
        t.incomeAccount = account;
        t.outcomeAccount = account;
        t.income = new BigDecimal(income);
        t.outcome = new BigDecimal(outcome);
        t.date = date;
        t.created = date.getTime() / 1000;
        if (tag != null)
            t.addTagId(tag);
        t.saveNow(ru.dalretra.android.database.WorkWithDataBase.getDb(), null, true);
        return t;
    }

    /** Saves a tag of the user as the app saves one; required: whether its spending is required (50/20/30). */
    public static String tag(String title, boolean required) throws Exception {
        ru.dalretra.android.tableobjects.Tag tag = new ru.dalretra.android.tableobjects.Tag();
        tag.title = title;
        tag.user = Profile.getUserId();
        tag.showOutcome = true;
        tag.showIncome = false;
        tag.required = required;
        tag.saveNow(ru.dalretra.android.database.WorkWithDataBase.getDb(), null, true);
        Profile.reload();
        return tag.id;
    }

    /** The id of the profile's cash account (SignedIn). */
    public static String cash() {
        for (ru.dalretra.android.tableobjects.Account account : Profile.getAccounts().values())
            if ("Cash".equals(account.title))
                return account.id;
        return null;
    }

    /** The last intent the activity started for the activity class (others, such as permission requests, skipped). */
    public static android.content.Intent started(android.app.Activity activity, Class<?> started) {
        android.content.Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !started.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** The dashboard's cards. */
    public static RecyclerView cards(MainActivity activity) {
        return (RecyclerView) fragment(activity).getView().findViewById(R.id.recycler_view);
    }

    /** The dashboard page's fragment, found as MainActivity finds its pages: by the page view's tag. */
    public static DashboardFragment fragment(MainActivity activity) {
        View page = activity.findViewById(R.id.view_pager).findViewWithTag(DashboardFragment.class);
        return (DashboardFragment) page.getTag(R.string.view_holder);
    }

    /** The card holding a holder of the class. */
    public static <T> T card(MainActivity activity, Class<T> holder) {
        RecyclerView list = cards(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object h = list.getChildViewHolder(list.getChildAt(i));
            if (holder.isInstance(h))
                return holder.cast(h);
        }
        return null;
    }

    public static ru.dalretra.android.adapters.DashboardAdapter fragmentAdapter(MainActivity activity) {
        return (ru.dalretra.android.adapters.DashboardAdapter) cards(activity).getAdapter();
    }

    /** The text of the view, its non-breaking spaces as plain ones. */
    public static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString().replaceAll("[\\u00a0\\u202f]", " ");
    }
}
