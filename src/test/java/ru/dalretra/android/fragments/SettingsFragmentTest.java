/*
 * Exercises the rows of the Settings screen, opened from drawer entry 10 of the main activity. It
 * covers the currency and language pickers, the SMS and PIN switches, and the switch that moves
 * the operation form from a tap on plus to a long press. It also covers CSV export with its
 * long-press share, and the store and community links. Each test starts a fresh process with a
 * signed-in profile, and openSettings keeps the activity and the settings ListView in fields for
 * the other helpers. Rows near the end of the list are addressed from the adapter's count rather
 * than by fixed positions.
 */
package ru.dalretra.android.fragments;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.EditTransactionActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.holders.Dashboard;
import ru.dalretra.android.sms.SMSService;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ListView rows;

    @Before
    public void setUp() throws Exception {
        ShellSteps.newProcess();
        SignedIn.profile();
    }

    /** The main screen with Settings open from the side menu. */
    private void openSettings() {
        activity = ShellSteps.launch().get();
        rows = ShellSteps.open(activity, 10).getView().findViewById(R.id.list_view);
        ShellSteps.started(activity);
    }

    private String detail(int row) {
        // detail_text_label holds the value a row shows beside its name, such as the chosen
        // currency or language.
        return ((TextView) ShellSteps.tapless(rows, row).findViewById(R.id.detail_text_label)).getText().toString();
    }

    @Test
    public void theCurrencyRowChangesTheUsersCurrencyAndTheLanguageRowRestartsTheApp() throws Exception {
        openSettings();
        ShellSteps.tap(rows, 0);
        ListView currencies = ShellSteps.first(ShellSteps.dialog().getWindow().getDecorView(), ListView.class);
        Instrument chosen = null;
        // The loop stops at the first instrument whose lid is not 1 and taps it. If every item had
        // lid 1, getItem would run past the adapter's end and throw.
        for (int i = 0; chosen == null; i++) {
            Instrument instrument = (Instrument) currencies.getAdapter().getItem(i);
            if (instrument.lid != 1) {
                chosen = instrument;
                ShellSteps.tap(currencies, i);
            }
        }
        // The profile is reloaded so the checks see the saved values. Both the user's currency and
        // the debt account's instrument must follow the choice.
        Profile.reload();
        assertEquals(chosen.lid, Profile.getUser().currency);
        assertEquals(chosen.lid, Profile.getAccount(Profile.getDebtAccountId()).instrument);
        assertFalse(ShellSteps.dialog().isShowing());
        assertEquals(chosen.getTitle(), detail(0));

        // Each entry holds a locale code, the row's title in that language and the language's own
        // name. The order uk, ru, en changes the language at every step and ends on English.
        String[][] languages = {{"uk_UA", "Мова", "Українська"}, {"ru_RU", "Язык", "Русский"}, {"en_US", "Language", "English"}};
        for (String[] shown : languages) {
            String language = shown[0];
            ShellSteps.tap(rows, 1);
            ListView list = ShellSteps.first(ShellSteps.dialog().getWindow().getDecorView(), ListView.class);
            // The dialog lists Russian at 0, English at 1 and the remaining language at 2.
            ShellSteps.tap(list, language.equals("ru_RU") ? 0 : language.equals("en_US") ? 1 : 2);
            assertEquals(language, DalreTra.getSettings().getString("language", null));
            // A language choice finishes the activity and restarts MainActivity on menu position
            // 10. It also sets skipPIN so that no PIN is asked on the way back.
            assertTrue(activity.isFinishing());
            Intent restart = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertEquals(10, restart.getIntExtra(MainActivity.INTENT_DATA_SELECTED_MENU_ITEM_POSITION, -1));
            assertTrue(MainActivity.skipPIN);

            // Robolectric does not follow the restart, so the new activity is built from its
            // intent. rows is read again from the new activity's content frame.
            activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            ShellSteps.idle(500);
            // The default locale takes the first two letters of the code as its language.
            assertEquals(language.substring(0, 2), Locale.getDefault().getLanguage());
            assertEquals(SettingsFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
            rows = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.list_view);
            assertEquals(shown[1], ((TextView) ShellSteps.tapless(rows, 1).findViewById(R.id.text_label)).getText().toString());
            assertEquals(shown[2], detail(1));
        }
    }

    @Test
    public void theSwitchRowsTurnSmsRecognitionAndThePinOnAndOff() throws Exception {
        openSettings();
        // SMS recognition is on after sign-in, and row 2 toggles it. Turning it back on asks for
        // the READ_SMS permission.
        assertTrue(SMSService.isEnabled());
        ShellSteps.tap(rows, 2);
        assertFalse(SMSService.isEnabled());
        ShellSteps.tap(rows, 2);
        assertTrue(SMSService.isEnabled());
        assertTrue(((CompoundButton) ShellSteps.tapless(rows, 2).findViewById(R.id.switcher)).isChecked());
        List<String> asked = java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_SMS));

        ((CompoundButton) ShellSteps.tapless(rows, 3).findViewById(R.id.switcher)).performClick();
        ShellSteps.idle(100);
        assertTrue(DalreTra.getPinUsed());
        assertEquals("", DalreTra.getPin());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PinFragment"));
    }

    @Test
    public void theAddButtonRowMovesTheOperationFormFromATapOnPlusToALongPress() throws Exception {
        openSettings();
        // Drawer entry 1 carries the plus button; by default a plain tap starts the operation
        // form.
        ShellSteps.open(activity, 1);
        activity.findViewById(R.id.plus_item).performClick();
        assertTrue(ShellSteps.started(activity).contains(EditTransactionActivity.class.getName()));

        rows = ShellSteps.open(activity, 10).getView().findViewById(R.id.list_view);
        // After row 4 is switched on, a plain tap on plus no longer starts the form and a long
        // press consumes the event.
        ShellSteps.tap(rows, 4);
        assertTrue(((CompoundButton) ShellSteps.tapless(rows, 4).findViewById(R.id.switcher)).isChecked());
        ShellSteps.open(activity, 1);
        View plus = activity.findViewById(R.id.plus_item);
        plus.performClick();
        assertFalse(ShellSteps.started(activity).contains(EditTransactionActivity.class.getName()));
        assertTrue(plus.performLongClick());
        // The form started by the long press is brought up, filled with 250 and saved. One
        // matching operation in the database shows the long press reaches a working form.
        FragmentActivity edit = (FragmentActivity) RunApp.start(Dashboard.started(activity, EditTransactionActivity.class));
        ((EditText) edit.findViewById(R.id.sum)).setText("250");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.save_item));
        ShellSteps.idle(500);
        assertEquals(1, ShellSteps.count("SELECT id FROM `transaction` WHERE outcome = 250"));
    }

    @Test
    public void exportWritesTheOperationsAsCsvAndTheLongPressSendsTheSyncData() throws Exception {
        String cash = ShellSteps.cash();
        ShellSteps.spend(cash, "150", 1);
        // Write permission is granted beforehand, so the export does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSettings();
        // The export row is third from the end of the list.
        int export = rows.getAdapter().getCount() - 3;

        ShellSteps.tap(rows, export);
        AlertDialog dialog = ShellSteps.dialog();
        assertEquals(app.getString(R.string.export_in_csv), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The export finishes after the tap returns, so the test waits until Downloads holds
        // exactly one non-empty file.
        ShellSteps.until(() -> downloads.listFiles() != null && downloads.listFiles().length == 1
                && downloads.listFiles()[0].length() > 0);
        List<String> lines = Files.readAllLines(downloads.listFiles()[0].toPath(), StandardCharsets.UTF_8);
        // The file holds a header line plus one line for the single operation.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("date,categories,payee"));
        // The row must begin with the date one day before now in SQL format, then three empty
        // fields. After those come Cash with 150 out in RUB and Cash with 0 in. The line itself is
        // the failure message.
        assertTrue(lines.get(1), lines.get(1).startsWith(ZenDate.format(ZenDate.FORMAT_SQL, new java.util.Date(System.currentTimeMillis() - 86400000L)) + ",,,,\"Cash\",\"150\",RUB,\"Cash\",\"0\",RUB,"));

        // The long press is sent straight to the list's listener, with the export row's view and
        // position.
        rows.getOnItemLongClickListener().onItemLongClick(rows, ShellSteps.tapless(rows, export), export, 0);
        Intent[] chooser = new Intent[1];
        // The share starts later; the one-element array lets the polled lambda keep the intent it
        // found.
        ShellSteps.until(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps an ACTION_SEND intent, and the file at its stream URI's path must not
        // be empty.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File sent = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(sent.length() > 0);
    }

    @Test
    public void theCommunityAndStoreRowsOpenTheirApps() throws Exception {
        openSettings();
        int count = rows.getAdapter().getCount();
        String[] links = {"market://details?id=ru.dalretra.android", "fb://page/", "vkontakte://profile/"};
        for (int i = 0; i < links.length; i++) {
            // The rows five, six and seven from the end open the store and the two community
            // pages. Only a prefix of each link is compared.
            ShellSteps.tap(rows, count - 5 - i);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertTrue(opened.getDataString(), opened.getDataString().startsWith(links[i]));
        }
    }
}
