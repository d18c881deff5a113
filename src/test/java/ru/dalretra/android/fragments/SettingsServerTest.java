/*
 * Robolectric tests of the settings list, run against a local test API server. They cover signing
 * out with and without local changes, adding and removing a user with shared access, and the bot
 * row opening Telegram. Each test stores its server in `server` so that `stop` can shut it down
 * after the test. `openSettings` starts the app, waits for the first sync and opens the settings
 * list. `click` and `press` then drive list rows and dialog buttons, and each one idles the main
 * looper so that the work they post has run before the next assertion.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.EnterActivity;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.dalretra.android.SignedIn.dialogText;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsServerTest {

    /**
     * Set by each test, and stopped by stop() after every test.
     */
    private ApiServer server;

    @After
    public void stop() {
        SignedIn.stop(server);
    }

    /** The app's start after its first sync, on the settings screen picked in the menu; returns its list. */
    static ListView openSettings(Activity[] main) {
        // Resetting the timestamp to 0 is what makes the wait below work: it ends only after a
        // sync has written a non-zero timestamp.
        OAuthUtils.setLastSynchronizationTimestamp(0);
        main[0] = RunApp.start();
        SignedIn.until(() -> OAuthUtils.getLastSynchronizationTimestamp() != 0);
        ListView menu = main[0].findViewById(R.id.menu_list_view);
        // Drawer position 11 is the settings entry. Passing a null row view and id 0 is enough for
        // the menu's item-click handling used here.
        menu.performItemClick(null, 11, 0);
        // The settings fragment is added after the click, so its list can only be looked up once
        // it exists.
        SignedIn.until(() -> main[0].findViewById(R.id.list_view) != null);
        return main[0].findViewById(R.id.list_view);
    }

    /**
     * Idling the main looper runs the handlers that the click posted, such as showing a dialog,
     * before the caller checks the screen.
     */
    static void click(ListView list, int position) {
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button of the most recently shown dialog, so a dialog must already be on screen
     * and must be an AlertDialog.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitWarnsAboutChangesNewerThanTheLastSyncAndSignsOut() throws Exception {
        server = SignedIn.onServer();
        SignedIn.nextSecond();
        // A one-element array lets openSettings hand the activity back while it returns the list,
        // and the lambdas passed to until() can read it.
        Activity[] main = {null};
        ListView settings = openSettings(main);
        // The last row is the exit row. With nothing changed since the sync, the plain exit
        // question is asked, and the negative button keeps the user signed in.
        click(settings, settings.getAdapter().getCount() - 1);
        SignedIn.until(() -> dialogText() != null);
        assertEquals(main[0].getString(R.string.settings_confirmExit), dialogText());
        press(DialogInterface.BUTTON_NEGATIVE);

        // A tag saved locally as inserted counts as a change the server does not have yet. Because
        // of it, the second exit asks about leaving without saving.
        Tag tag = new Tag();
        tag.id = "food";
        tag.title = "Food";
        tag.setInserted();
        tag.saveNow();
        click(settings, settings.getAdapter().getCount() - 1);
        SignedIn.until(() -> dialogText() != null);
        assertEquals(main[0].getString(R.string.settings_confirmExitWithoutSaving), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming signs out: the enter screen is started and the access token is cleared.
        assertEquals(EnterActivity.class.getName(), shadowOf(main[0]).getNextStartedActivity().getComponent().getClassName());
        assertNull(OAuthUtils.getAccessToken());
    }

    @Test
    public void aUserWithSharedAccessIsAddedAndRemoved() throws Exception {
        server = SignedIn.onServer();
        Activity[] main = {null};
        ListView settings = openSettings(main);
        // Row 6 opens the form for a user with shared access. After done, the server holds two
        // user rows (the owner and "kid") and the list grows from 16 to 17 rows, with "kid" at
        // position 6.
        click(settings, 6);
        SignedIn.type(main[0], R.id.login_input, "kid");
        SignedIn.type(main[0], R.id.password_input, "secret7");
        SignedIn.type(main[0], R.id.password_retry_input, "secret7");
        main[0].findViewById(R.id.done_button).performClick();
        SignedIn.until(() -> server.rows("user", "user").length() == 2);
        SignedIn.until(() -> settings.getAdapter().getCount() == 17);
        assertEquals("kid", ((TextView) settings.getAdapter().getView(6, null, settings).findViewById(R.id.text_label)).getText().toString());

        // Tapping the user's row again asks for confirmation. The positive button deletes the user
        // on the server and brings the list back to 16 rows.
        click(settings, 6);
        press(DialogInterface.BUTTON_POSITIVE);
        SignedIn.until(() -> server.rows("user", "user").length() == 1);
        assertEquals(16, settings.getAdapter().getCount());
    }

    @Test
    public void theBotRowOpensTelegramWithACodeFromTheServer() {
        server = SignedIn.onServer();
        Activity[] main = {null};
        ListView settings = openSettings(main);
        // The bot row is the eighth from the end of the list.
        click(settings, settings.getAdapter().getCount() - 8);
        Intent[] telegram = {null};
        // Polls the activities that were started, keeping the first one aimed at the Telegram
        // package. Any other started intent is taken from the queue and ignored.
        SignedIn.until(() -> {
            Intent started = shadowOf(main[0]).getNextStartedActivity();
            if (started != null && "org.telegram.messenger".equals(started.getPackage()))
                telegram[0] = started;
            return telegram[0] != null;
        });
        // The link must carry a 12-hex-digit start code, and the server's request log must show
        // that the code was requested from it.
        assertTrue(telegram[0].getDataString().matches("https://telegram\\.me/example_bot\\?start=[0-9a-f]{12}"));
        assertTrue(server.paths().contains("/bot/code/"));
    }
}
