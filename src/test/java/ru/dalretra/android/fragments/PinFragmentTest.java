/*
 * Drives the PIN pad on the main activity. It covers creating a PIN from Settings with a
 * confirming second entry and asking for it again only after a long absence. It also covers
 * counting wrong attempts down with a shake and a toast, and logging out on the fifth wrong PIN or
 * on the reset link. Each test starts from a fresh process and a signed-in profile, and pin()
 * returns null whenever the pad is not shown. assertLoggedOut holds the end state shared by the
 * last two tests.
 */
package ru.dalretra.android.fragments;

import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.EnterActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.controlaouth.OAuthUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinFragmentTest {

    @Before
    public void setUp() throws Exception {
        ShellSteps.newProcess();
        SignedIn.profile();
    }

    private static PinFragment pin(MainActivity activity) {
        return (PinFragment) activity.getSupportFragmentManager().findFragmentByTag("PinFragment");
    }

    private static String title(MainActivity activity) {
        // The pad's heading tells which step it is at: create, repeat or enter.
        return ((TextView) pin(activity).getView().findViewById(R.id.text_label)).getText().toString();
    }

    private static void assertLoggedOut(MainActivity activity) {
        assertTrue(activity.isFinishing());
        assertTrue(ShellSteps.started(activity).contains(EnterActivity.class.getName()));
        assertTrue(OAuthUtils.shouldAuthorize());
        assertEquals("", DalreTra.getPin());
        // No rows in the user table means the local profile was removed along with the sign-in.
        assertEquals(0, ShellSteps.count("SELECT id FROM user"));
    }

    @Test
    public void aPinIsCreatedTwiceAndAskedAgainAfterFiveMinutesAway() throws Exception {
        ActivityController<MainActivity> main = ShellSteps.launch();
        MainActivity activity = main.get();
        assertNull(pin(activity));
        ListView settings = ShellSteps.open(activity, 10).getView().findViewById(R.id.list_view);
        // Row 3 of the settings list turns the PIN on and brings up the pad in create mode.
        ShellSteps.tap(settings, 3);
        assertEquals(activity.getString(R.string.pinCode_create), title(activity));
        // the pad's last row, with the backspace key, fits in the pad
        assertTrue(pin(activity).getView().findViewById(R.id.bspbtn).getHeight() > 0);

        ShellSteps.typePin(activity, "1111");
        assertEquals(activity.getString(R.string.pinCode_repeat), title(activity));
        ShellSteps.typePin(activity, "2222");
        // A mismatched repeat shows a toast and drops back to create, so the first entry is
        // discarded and must be typed twice again.
        assertEquals(activity.getString(R.string.pinCode_notEqual), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.pinCode_create), title(activity));
        ShellSteps.idle(500);
        ShellSteps.typePin(activity, "1111");
        ShellSteps.typePin(activity, "1111");
        // Two matching entries store the PIN, mark it as used and close the pad.
        assertNull(pin(activity));
        assertEquals("1111", DalreTra.getPin());
        assertTrue(DalreTra.getPinUsed());

        // Back within five minutes: no PIN.
        main.pause().stop().restart().resume();
        ShellSteps.idle(500);
        assertNull(pin(activity));

        // Five minutes away: the PIN is asked, and the side menu is locked under it.
        main.pause().stop();
        // timeOfPause is static and is set when the activity pauses. Moving it back by 301 makes
        // the absence longer than five minutes, counted in seconds, without waiting.
        MainActivity.timeOfPause -= 301;
        main.restart().resume();
        ShellSteps.idle(500);
        assertEquals(activity.getString(R.string.pinCode_enter), title(activity));
        // The side menu is locked closed, so it cannot be used to get past the pad.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        ShellSteps.typePin(activity, "1111");
        assertNull(pin(activity));
    }

    @Test
    public void aWrongPinShakesAndWarnsAndTheFifthLogsOut() throws Exception {
        // A stored and used PIN makes the pad open in enter mode as soon as the app launches.
        DalreTra.setPin("1234");
        DalreTra.setPinUsed(true);
        ActivityController<MainActivity> main = ShellSteps.launch();
        MainActivity activity = main.get();
        assertEquals(activity.getString(R.string.pinCode_enter), title(activity));
        // The device offers no fingerprint.
        assertEquals(View.GONE, pin(activity).getView().findViewById(R.id.fingerprint).getVisibility());

        ShellSteps.typePin(activity, "1111");
        // After the first wrong PIN the toast uses the plural for four attempts left.
        assertEquals(activity.getResources().getQuantityString(R.plurals.pinCode_wrong, 4, 4), ShadowToast.getTextOfLatestToast());
        ShellSteps.idle(500);
        // The shake: right, four swings, back to rest.
        assertEquals(6, shadowOf(pin(activity).getView().<View>findViewById(R.id.pinholder)).getAnimations().size());
        // Three more wrong PINs leave one attempt. The idle after each lets the shake run before
        // the next entry.
        for (int i = 0; i < 3; i++) {
            ShellSteps.typePin(activity, "4321");
            ShellSteps.idle(500);
        }
        assertEquals(activity.getResources().getQuantityString(R.plurals.pinCode_wrong, 1, 1), ShadowToast.getTextOfLatestToast());
        // Leaving the app and coming back gives no new attempts.
        main.pause().stop().restart().resume();
        ShellSteps.idle(500);
        assertNotNull(pin(activity));
        ShellSteps.typePin(activity, "9999");
        assertLoggedOut(activity);
    }

    @Test
    public void resetPinLogsOut() throws Exception {
        DalreTra.setPin("1234");
        DalreTra.setPinUsed(true);
        MainActivity activity = ShellSteps.launch().get();
        TextView reset = pin(activity).getView().findViewById(R.id.reset_pin);
        ((Spanned) reset.getText()).getSpans(0, reset.length(), ClickableSpan.class)[0].onClick(reset);
        ShellSteps.idle(100);
        assertLoggedOut(activity);
    }
}
