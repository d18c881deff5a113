/*
 * Checks how the launcher screen routes by stored state: a fresh install stays on it and starts
 * nothing, while a profile signed in through the replacement server goes on to the main screen.
 * Once that profile has no account rows, the same start lands back on the launcher screen with its
 * access token cleared.
 */
package ru.dalretra.android.activities;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnterActivityTest {

    @Test
    public void aNewInstallStaysOnTheEnterScreen() {
        EnterActivity activity = Robolectric.setupActivity(EnterActivity.class);

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void aSessionWithDataOpensTheMainScreenOneWithoutAccountsEndsOnTheEnterScreen() {
        // The finally block stops the server only after a closing sync and the background thread's
        // queued tasks have run, so this test's work does not carry into the next one.
        ApiServer server = SignedIn.onServer();
        try {
            assertEquals(MainActivity.class, RunApp.start().getClass());

            // Deleting every account row leaves the token and user in place, so only the missing
            // accounts separate this start from the one above.
            WorkWithDataBase.getDb().delete("account", null, null);
            assertEquals(EnterActivity.class, RunApp.start().getClass());
            assertNull(OAuthUtils.getAccessToken());
        } finally {
            SignedIn.stop(server);
        }
    }
}
