/*
 * Drives the main screen through the ShellSteps and SignedIn helpers: picking side-menu sections,
 * pressing back, closing the swipe hint, the Help badge fed by the server's news, and the reminder
 * after days of failed syncs. Side-menu sections are counted without the header row, which
 * ShellSteps.open skips by adding one. Tests that depend on the news or reminder timers first call
 * ShellSteps.newProcess, because those timers live in static fields that survive between tests.
 */
package ru.dalretra.android.activities;

import android.view.View;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.fragments.MerchantListFragment;
import ru.dalretra.server.ApiServer;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.fragments.SettingsFragment;
import ru.dalretra.android.fragments.SmsFragment;
import ru.dalretra.android.fragments.TagListFragment;
import ru.dalretra.android.fragments.TagReportFragment;
import ru.dalretra.android.fragments.TrendFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void everyMenuSectionOpensItsScreenAndBackGoesToTheTimelineThenOut() throws Exception {
        SignedIn.profile();
        MainActivity activity = ShellSteps.launch().get();
        // A fresh launch selects menu position 1 and pager page 1, the timeline.
        assertEquals(1, activity.getSelectedMenuItemPosition());
        assertEquals(1, activity.getViewPager().getCurrentItem());

        Class<?>[] screens = {TagReportFragment.class, TrendFragment.class, SmsFragment.class, TagListFragment.class,
                MerchantListFragment.class};
        // Sections 3 to 7 map to screens[section - 3]; for example, section 5 gives SmsFragment.
        // While any of them is shown, the pager is hidden.
        for (int section = 3; section < 8; section++) {
            assertEquals(screens[section - 3], ShellSteps.open(activity, section).getClass());
            assertEquals(section, activity.getSelectedMenuItemPosition());
            assertEquals(View.GONE, activity.getViewPager().getVisibility());
        }
        // The separator row does nothing; Help opens the help centre over the current screen.
        ShellSteps.started(activity);
        // Section 8 is the separator and section 9 is Help, which starts the help activity instead
        // of replacing the content.
        ShellSteps.open(activity, 8);
        ShellSteps.open(activity, 9);
        // The selection stays at 7, the last section that put a screen in the content frame.
        assertEquals(7, activity.getSelectedMenuItemPosition());
        assertTrue(ShellSteps.started(activity).contains("com.helpshift.support.activities.ParentActivity"));
        assertTrue(MainActivity.skipPIN);
        assertEquals(SettingsFragment.class, ShellSteps.open(activity, 10).getClass());

        // Back from any screen but the timeline goes to the timeline.
        activity.onBackPressed();
        // The idle lets the back transaction and the pager switch finish before the checks.
        ShellSteps.idle(500);
        assertEquals(1, activity.getSelectedMenuItemPosition());
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals(View.VISIBLE, activity.getViewPager().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_frame).getVisibility());

        // The first three sections are the pages of the pager: accounts, timeline, dashboard.
        for (int section : new int[]{0, 2}) {
            // open returns null here because the content frame holds no fragment once back has
            // returned to the pager.
            assertNull(ShellSteps.open(activity, section));
            assertEquals(section, activity.getSelectedMenuItemPosition());
            assertEquals(section, activity.getViewPager().getCurrentItem());
        }
        activity.onBackPressed();
        ShellSteps.idle(500);
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals(1, activity.getSelectedMenuItemPosition());
        // Back from page 0 or 2 only returns to the timeline; the activity keeps running.
        assertFalse(activity.isFinishing());
        // Back on the timeline leaves the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSwipeHintOnceClosedStaysClosed() throws Exception {
        SignedIn.profile();
        MainActivity activity = ShellSteps.launch().get();
        View hint = activity.findViewById(R.id.swipe_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());

        // Closing the hint stores SHOW_HINT_SWIPE in the app settings, and the second launch reads
        // that value and keeps the hint hidden.
        hint.findViewById(R.id.close_swipe_hint).performClick();
        assertEquals(View.GONE, hint.getVisibility());
        assertTrue(DalreTra.getSettings().getBoolean(MainActivity.SHOW_HINT_SWIPE, false));

        MainActivity again = ShellSteps.launch().get();
        assertEquals(View.GONE, again.findViewById(R.id.swipe_hint).getVisibility());
    }

    /**
     * This is true only when both the Help row's indicator (adapter row 10, which is section 9
     * plus the header) and the first news_indicator in the activity's own layout are visible.
     */
    private static boolean helpBadge(MainActivity activity) {
        ListView menu = activity.findViewById(R.id.menu_list_view);
        return menu.getAdapter().getView(10, null, menu).findViewById(R.id.news_indicator).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.news_indicator).getVisibility() == View.VISIBLE;
    }

    @Test
    public void helpOpensTheFaqAndNewsFromTheServerLightsItsBadge() throws Exception {
        // Zeroing the in-memory news-check time makes the first launch ask the server for news.
        ShellSteps.newProcess();
        ApiServer server = SignedIn.onServer();
        try {
            MainActivity activity = ShellSteps.launch().get();
            assertTrue("news never seen", helpBadge(activity));
            ShellSteps.open(activity, 9);
            assertTrue(ShellSteps.started(activity).contains("com.helpshift.support.activities.ParentActivity"));
            assertFalse(helpBadge(activity));

            // News published after that; a day later the app asks the server again.
            server.addNews(DalreTraAPI.getNewsSeenDate().getTime() / 1000 + 1);
            DalreTra.getSettings().edit().putLong("ZenNewsCheckDate", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
            ShellSteps.newProcess();
            MainActivity later = ShellSteps.launch().get();
            ShellSteps.until(() -> helpBadge(later));
            assertTrue(server.paths().contains("/news/"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSyncThatFailsForDaysIsRemindedOnTheTimeline() throws Exception {
        ShellSteps.newProcess();
        SignedIn.profile();
        // The last sync was three days ago; the server is out of reach now.
        OAuthUtils.resetLastClientTimestamp(ZenDate.getUnixTimestamp() - 3 * 24 * 3600 - 60);
        MainActivity activity = ShellSteps.launch().get();
        String reminder = activity.getString(R.string.main_activity_server_sync_notification, "3");
        ShellSteps.until(() -> RunApp.describe(activity).contains(reminder));
        assertTrue(RunApp.describe(activity).contains(activity.getString(R.string.main_activity_sync_now)));
    }
}
