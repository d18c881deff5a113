/*
 * Tests how the main screen asks for the SMS and location permissions when the system would show a
 * rationale, and how often that rationale dialog appears. setUp starts a new shell process with a
 * profile and marks both permissions as having a rationale to show. asked reads the permissions
 * from the activity's last request, and answer denies both of them through
 * onRequestPermissionsResult and lets queued work run. The test launches three times: the first
 * shows the dialog, the second within two weeks shows none, and the third, with the stored time
 * moved back, shows it again with SMS recognition off.
 */
package ru.dalretra.android.activities;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.sms.SMSService;
import ru.dalretra.android.support.ZenDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ShellSteps.newProcess();
        SignedIn.profile();
        // The user has refused both permissions before, so the system would explain why they are asked.
        for (String permission : new String[]{Manifest.permission.READ_SMS, Manifest.permission.ACCESS_COARSE_LOCATION}) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
    }

    private static List<String> asked(MainActivity activity) {
        // Robolectric records the permissions of the latest requestPermissions call, so each call
        // here sees only the newest request.
        return Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private static void answer(MainActivity activity, int code) {
        // Two DENIED results cover both permissions of either request: READ_SMS with RECEIVE_SMS,
        // or the two location permissions.
        activity.onRequestPermissionsResult(code, asked(activity).toArray(new String[0]),
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The 100 passed to idle lets the reaction to the denial, such as the next permission
        // request, run before the caller checks it.
        ShellSteps.idle(100);
    }

    @Test
    public void afterThePinSmsAndLocationAreAskedWithTheRationaleAtMostEveryTwoWeeks() throws Exception {
        // launch().get() yields the MainActivity of the new launch, on which the rationale dialog
        // is the first thing shown.
        MainActivity activity = ShellSteps.launch().get();
        assertEquals(app.getString(R.string.permission_rationale), ShellSteps.message(ShellSteps.dialog()));
        ShellSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellSteps.idle(100);
        // After the positive button, the SMS request comes first and holds both SMS permissions.
        assertEquals(Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS), asked(activity));
        answer(activity, ZenActivity.PERMISSION_SMS);
        // The location's rationale waits its turn and then, shown less than two weeks ago, is skipped.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked(activity).get(0));

        // Clears the recorded dialogs so that the null check after the second launch sees only
        // dialogs shown since.
        ShadowDialog.reset();
        activity = ShellSteps.launch().get();
        // Within two weeks of the stored time no rationale dialog is shown, but the permissions
        // are still requested.
        assertNull(ShellSteps.dialog());
        assertEquals(Manifest.permission.READ_SMS, asked(activity).get(0));
        answer(activity, ZenActivity.PERMISSION_SMS);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked(activity).get(0));

        // Two weeks later it is shown again; with SMS recognition off only the location is asked.
        long shown = DalreTra.getSettings().getLong("permissionsRationaleShown", 0);
        // The stored time is in seconds and within 5 of now, so it was written by the first launch
        // of this test.
        assertEquals(ZenDate.getUnixTimestamp(), shown, 5);
        // 14 * 24 * 3600 is 1209600 seconds, or two weeks; one second more puts the stored time
        // strictly past the two-week mark.
        DalreTra.getSettings().edit().putLong("permissionsRationaleShown", shown - 14 * 24 * 3600 - 1).commit();
        SMSService.setEnabled(false);
        activity = ShellSteps.launch().get();
        ShellSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellSteps.idle(100);
        // With SMS recognition disabled, the request after the dialog holds only the coarse and
        // fine location permissions.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), asked(activity));
    }
}
