/*
 * Covers the SMS features from the app's start against a local API server. It checks an incoming
 * SMS broadcast, the settings switch with its permission request, the SMS list with its statuses
 * and taps, period imports behind the paywall, the account-choice dialog, the mail report, the
 * timeline card and the onboarding wizard. Each test seeds accounts and inbox messages through
 * Inbox before it starts an activity, and the teardown finishes the inbox and then stops the
 * server. The static helpers open the SMS screen and read or tap its rows. The constants give a
 * purchase SMS dated today and the query that lists the saved outcomes.
 */
package ru.dalretra.android.sms;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.activities.WizardActivity;
import ru.dalretra.android.fragments.SmsParsingFragment;
import ru.dalretra.android.fragments.SubscriptionFragment;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.User;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalretra.android.sms.Inbox.click;
import static ru.dalretra.android.sms.Inbox.rows;
import static ru.dalretra.android.sms.Inbox.settle;
import static ru.dalretra.android.sms.Inbox.shown;

/** The SMS jobs from the app's start, signed in on the replacement server, which sends the bank formats. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

    /**
     * The dd.MM.yy pattern matches the date field of the purchase SMS format, so PURCHASE is
     * always dated the day the tests run.
     */
    static final String TODAY = new SimpleDateFormat("dd.MM.yy").format(new Date());
    /**
     * A 150.00 purchase that leaves 850.00, so the card's balance becomes 850 once it is parsed.
     * Tests derive other SMS from it with replace: "1234" to "9999" moves it to an unknown card,
     * and "150.00" with "850" becomes a 10.00 purchase leaving 840.
     */
    static final String PURCHASE = "VISA1234 " + TODAY + " 12:34 покупка 150.00р PYATEROCHKA Баланс: 850.00р";
    /**
     * Each row reads account|outcome|payee. The CAST sorts the amounts as numbers: as text "5"
     * would sort after "10", but here 5 comes first.
     */
    static final String OPERATIONS = "SELECT outcomeAccount, outcome, payee FROM `transaction` ORDER BY CAST(outcome AS REAL)";

    ApiServer server;
    final long now = System.currentTimeMillis();

    @Before
    public void signIn() {
        server = Inbox.onServer();
    }

    @After
    public void stop() {
        Inbox.finish();
        server.stop();
    }

    /** The SMS screen from the drawer, once its list has loaded. */
    static Activity smsScreen() {
        // Opens the main screen; the drawer item clicked next leads to the SMS list.
        Activity main = RunApp.start();
        ((ListView) main.findViewById(R.id.menu_list_view)).performItemClick(null, 6, 0);
        // Drains the inbox until the list's first row has view type 0, for at most 10 seconds;
        // after that the helper returns either way.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && ((ListView) main.findViewById(R.id.list_view)).getAdapter().getItemViewType(0) != 0; )
            Inbox.drain();
        settle();
        return main;
    }

    /**
     * Builds one "sender: status" line for each list row that has a status label; rows without one
     * add nothing.
     */
    static String statuses(Activity main) {
        ListView list = main.findViewById(R.id.list_view);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so the text reflects the
            // adapter's current data.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.status_label) != null)
                out.append(((TextView) row.findViewById(R.id.sender_label)).getText()).append(": ")
                        .append(((TextView) row.findViewById(R.id.status_label)).getText()).append('\n');
        }
        return out.toString();
    }

    static void tap(Activity main, int row) {
        ListView list = main.findViewById(R.id.list_view);
        // Clicks with a freshly built row view, then settles so that any parse or dialog the tap
        // starts has finished.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        settle();
    }

    @Test
    public void aBankSmsThatArrivesBecomesAnOperationOnItsCard() throws Exception {
        String card = Inbox.card(4624L, "1234", "1000", true);
        RunApp.start();

        // The same SMS arrives twice; the asserts expect one transaction and one sms_table row, so
        // the repeat adds nothing.
        Inbox.receive("900", PURCHASE);
        Inbox.receive("900", PURCHASE);
        // An SMS from a phone number: sms_table keeps only the row from sender 900.
        Inbox.receive("79001234567", "Встречаемся в 18:00");

        assertEquals(card + "|150|PYATEROCHKA\n", rows(OPERATIONS));
        assertEquals("850\n", rows("SELECT balance FROM account WHERE id = ?", card));
        assertEquals("900|23|1\n", rows("SELECT sender, status, parsed FROM sms_table"));
        assertEquals("Transaction added from SMS", ShadowToast.getTextOfLatestToast());
        // The server holds one transaction for the user, so the parsed operation was sent to it.
        assertEquals(1, server.rows("user", "transaction").length());
    }

    @Test
    public void recognitionIsTurnedOnAndOffInSettingsAskingForThePermission() {
        Application app = RuntimeEnvironment.getApplication();
        // With both SMS permissions denied, turning recognition on has to ask for them.
        shadowOf(app).denyPermissions("android.permission.READ_SMS", "android.permission.RECEIVE_SMS");
        Activity main = RunApp.start();
        ((ListView) main.findViewById(R.id.menu_list_view)).performItemClick(null, 11, 0);
        settle();

        ListView settings = main.findViewById(R.id.list_view);
        // After this first tap recognition is off, the switch is unchecked, and an incoming SMS
        // starts no service.
        settings.performItemClick(settings.getChildAt(2), 2, 0);
        app.sendBroadcast(Inbox.received("900", PURCHASE, now));
        settle();
        assertFalse(SMSService.isEnabled());
        assertFalse(((android.widget.CompoundButton) settings.getChildAt(2).findViewById(R.id.switcher)).isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        // After the second tap recognition is on, and READ_SMS is the first permission requested.
        settings.performItemClick(settings.getChildAt(2), 2, 0);
        settle();
        assertTrue(SMSService.isEnabled());
        assertEquals("android.permission.READ_SMS", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void theSmsScreenShowsEachStatusAndATapParsesOrAsks() throws Exception {
        String card = Inbox.card(4624L, "1234", "1000", true);
        // Account 5555 is created with false where card 1234 has true; its SMS shows "Recognition
        // disabled".
        Inbox.card(5001L, "5555", "0", false);
        Inbox.add("900", PURCHASE, now - 5000);
        Inbox.add("900", "VISA1234 отказ 5р", now - 4000);
        Inbox.add("shop", "Oplata 100 rub", now - 3000);
        Inbox.add("friend", "hello", now - 2000);
        Inbox.add("900", PURCHASE.replace("1234", "9999"), now - 1000);
        Inbox.add("Tundra", "Karta *5555 Pokupka 10,00 RUB CAFE", now);
        Activity main = smsScreen();
        // Rows run newest first. The message from "friend" is not among the five statuses, so row
        // 1 is the purchase on card 9999 and row 4 is the purchase on card 1234.
        assertEquals("tundra: Recognition disabled\n900: Account not found\nshop: Unknown sender\n"
                + "900: Unknown format\n900: Not recognised\n", statuses(main));

        // Tapping a "Not recognised" row parses it in place.
        tap(main, 4);
        assertEquals(card + "|150|PYATEROCHKA\n", rows(OPERATIONS));
        assertTrue(statuses(main).endsWith("900: Recognised\n"));

        // Tapping the "Account not found" row opens the parsing dialog instead.
        tap(main, 1);
        SmsParsingFragment dialog = shown(main, SmsParsingFragment.class);
        assertEquals("Account not found", ((TextView) dialog.getView().findViewById(R.id.status_label)).getText());

        // the app is killed in the background with the dialog open: the dialog, whose SMS is gone, closes
        assertNull(shown(ShellSteps.restore(main), SmsParsingFragment.class));
    }

    @Test
    public void importingAPeriodAsksOncePerCard() throws Exception {
        String card = Inbox.card(4624L, "1234", "1000", true);
        Inbox.add("900", PURCHASE, now - 5000);
        // Two SMS go to the unknown card 9999 and two to card 1234; the newest 1234 one leaves
        // 840.
        Inbox.add("900", PURCHASE.replace("1234", "9999"), now - 4000);
        Inbox.add("900", PURCHASE.replace("1234", "9999").replace("150", "151"), now - 3000);
        Inbox.add("900", PURCHASE.replace("150.00", "10.00").replace("850", "840"), now - 2000);
        Activity main = smsScreen();

        // The parse button opens a list of periods, and item 1 is picked from it.
        main.findViewById(R.id.parse_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        settle();
        // A single skip is enough: no second dialog appears for the other 9999 SMS, and both 1234
        // purchases are saved.
        shown(main, SmsParsingFragment.class).getView().findViewById(R.id.sms_skip_button).performClick();
        settle();

        assertNull(shown(main, SmsParsingFragment.class));
        TextSwitcher button = main.findViewById(R.id.parse_button);
        // Child 1 of the TextSwitcher holds the result text the button switches to.
        assertEquals("Added: 2 transactions", ((TextView) button.getChildAt(1)).getText().toString());
        assertEquals(card + "|10|PYATEROCHKA\n" + card + "|150|PYATEROCHKA\n", rows(OPERATIONS));
        assertEquals("840\n", rows("SELECT balance FROM account WHERE id = ?", card));
    }

    @Test
    public void longerImportsStayBehindThePaywall() throws Exception {
        // Stores the user with paidTill a minute in the past, so the subscription has run out.
        ObjectTable.importRow(User.class, new JSONObject().put("id", Profile.getUserId()).put("login", "user")
                .put("currency", 1).put("paidTill", ZenDate.getUnixTimestamp() - 60).put("changed", 1));
        String card = Inbox.card(4624L, "1234", "1000", true);
        Inbox.add("900", PURCHASE, now);
        Activity main = smsScreen();

        // Periods 2 and 3 each open the subscription screen and add nothing, while period 0
        // afterwards imports the SMS.
        for (int period : new int[]{2, 3}) {
            main.findViewById(R.id.parse_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, period, 0);
            settle();
            assertNotNull(shown(main, SubscriptionFragment.class));
            assertEquals("", rows(OPERATIONS));
        }
        main.findViewById(R.id.parse_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        assertEquals(card + "|150|PYATEROCHKA\n", rows(OPERATIONS));
    }

    @Test
    public void theAccountChoiceDialogConnectsCreatesAndSkips() throws Exception {
        String card = Inbox.card(4624L, "1234", "1000", true);
        Inbox.add("900", PURCHASE.replace("1234", "9999"), now - 2000);
        // The *7777 SMS is newest, so it is row 0 and the 9999 SMS is row 1.
        Inbox.add("Tundra", "Karta *7777 Pokupka 10,00 RUB CAFE", now);
        Activity main = smsScreen();

        tap(main, 1);
        View dialog = shown(main, SmsParsingFragment.class).getView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sms_create_button).getVisibility());
        // Connecting lists only the one existing account. Choosing it appends 9999 to the
        // account's syncID as "1234,9999", and the SMS is then parsed onto that account.
        dialog.findViewById(R.id.sms_connect_button).performClick();
        ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertEquals(1, accounts.getAdapter().getCount());
        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        settle();
        assertEquals("1234,9999\n", rows("SELECT syncID FROM account WHERE id = ?", card));
        assertEquals(card + "|150|PYATEROCHKA\n", rows(OPERATIONS));

        // Create starts EditActivity for a result while the dialog stays open; skip then closes
        // it, and still only one operation exists.
        tap(main, 0);
        shown(main, SmsParsingFragment.class).getView().findViewById(R.id.sms_create_button).performClick();
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), create.getComponent().getClassName());
        shown(main, SmsParsingFragment.class).getView().findViewById(R.id.sms_skip_button).performClick();
        settle();
        assertNull(shown(main, SmsParsingFragment.class));
        assertEquals(1, rows(OPERATIONS).split("\n").length);
    }

    @Test
    public void anUnrecognisedSmsIsReportedByMail() {
        Inbox.add("shop", "Oplata 100 rub", now);
        Activity main = smsScreen();

        tap(main, 0);
        // The send button starts a chooser that wraps an ACTION_SEND mail. Its subject starts with
        // the SMS status and its text carries the SMS body.
        shown(main, SmsParsingFragment.class).getView().findViewById(R.id.sms_send_button).performClick();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT)
                .matches("Unknown sender \\[.*\\.\\d+/2\\.5]"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Oplata 100 rub"));
    }

    @Test
    public void theTimelineCardParsesTheUnrecognisedSms() throws Exception {
        String card = Inbox.card(4624L, "1234", "1000", true);
        Inbox.add("900", PURCHASE, now - 5000);
        Inbox.add("900", PURCHASE.replace("150.00", "10.00").replace("850", "840"), now - 4000);
        // The last parsing of unrecognised SMS is set to one day (86400000 ms) before now.
        Profile.setLastUnrecognizedSmsParsingDate(new Date(now - 86400000L));
        Activity main = RunApp.start();
        settle();

        assertTrue(click(main, "Recognise"));
        settle();

        assertEquals(card + "|10|PYATEROCHKA\n" + card + "|150|PYATEROCHKA\n", rows(OPERATIONS));
        assertEquals("840\n", rows("SELECT balance FROM account WHERE id = ?", card));
        // Once both SMS are parsed, the timeline no longer mentions unrecognised SMS.
        assertFalse(RunApp.describe(main).contains("unrecognised SMS"));
    }

    @Test
    public void onboardingFindsTheBanksAndImportsTheirSms() throws Exception {
        String card = Inbox.card(4624L, "1234", "1000", true);
        Inbox.add("900", PURCHASE, now - 5000);
        Inbox.add("Tundra", "Karta *5555 Pokupka 10,00 RUB CAFE", now);
        Activity wizard = RunApp.start(new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class));
        // The wizard waits until both companies are known, with company 5001 among them.
        SignedIn.until(() -> Profile.getUserCompanies().size() == 2);
        assertNotNull(Profile.getUserCompanies().get(5001));
        assertTrue(click(wizard, "Next"));
        settle();
        // The banks named are the ones found from the senders in the inbox.
        assertTrue(RunApp.describe(wizard).contains("Found SMS from banks Тундра Банк, Полярный банк."));

        assertTrue(click(wizard, "Recognise SMS"));
        settle();
        shown(wizard, SmsParsingFragment.class).getView().findViewById(R.id.sms_skip_button).performClick();
        settle();

        // Advances the main looper's clock by six seconds so that delayed work it has posted runs,
        // after which the wizard shows its goals question.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        settle();
        assertEquals(card + "|150|PYATEROCHKA\n", rows(OPERATIONS));
        assertTrue(RunApp.describe(wizard).contains("What do you want to achieve?"));
    }
}
