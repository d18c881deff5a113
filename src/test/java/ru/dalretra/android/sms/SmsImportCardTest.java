/*
 * Runs the timeline's bank card from start to finish against a local API server. Each test seeds
 * an account and the SMS inbox through Inbox, then lets the wizard sign in until the user's
 * companies have loaded. It then opens the main screen, walks the card's dialogs and compares the
 * rows left in the database. The setup starts the server, and the teardown calls Inbox.finish
 * before it stops the server.
 */
package ru.dalretra.android.sms;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.WizardActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.SMSDialogFragment;
import ru.dalretra.android.fragments.SmsParsingFragment;
import ru.dalretra.android.support.Profile;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.dalretra.android.sms.Inbox.click;
import static ru.dalretra.android.sms.Inbox.rows;
import static ru.dalretra.android.sms.Inbox.settle;
import static ru.dalretra.android.sms.Inbox.shown;
import static ru.dalretra.android.sms.SmsJobsTest.OPERATIONS;

/** The timeline's "Import from SMS" card, in a process of its own: the timeline keeps its cards in statics. */
@RunWith(RobolectricTestRunner.class)
public class SmsImportCardTest {

    ApiServer server;
    /**
     * Taken once per test; each SMS date is an offset back from it, so the *5555 purchases are 4
     * and 3 seconds old and the other two are newer.
     */
    final long now = System.currentTimeMillis();

    @Before
    public void signIn() {
        // Inbox.onServer returns the server that the teardown stops.
        server = Inbox.onServer();
    }

    @After
    public void stop() {
        Inbox.finish();
        server.stop();
    }

    @Test
    public void theTimelineCardImportsTheSmsOfABank() throws Exception {
        // Returns the id of the account that the asserts look up; the *5555 SMS are expected to
        // land on it.
        String tundra = Inbox.card(null, "5555", "0", true);
        Inbox.add("Tundra", "Karta *5555 Pokupka 10,00 RUB CAFE Dostupno 990,00 RUB", now - 4000);
        Inbox.add("Tundra", "Karta *5555 Pokupka 5,00 RUB SHOP Dostupno 985,00 RUB", now - 3000);
        // The *6666 and *7777 SMS match no account, so the final assert expects only the two *5555
        // rows.
        Inbox.add("Tundra", "Karta *6666 Pokupka 5,00 RUB SHOP", now - 2000);
        Inbox.add("Tundra", "Karta *7777 Pokupka 5,00 RUB SHOP", now - 1000);
        WorkWithDataBase.getDb().execSQL("INSERT INTO notification (id, type) VALUES ('bd7bc678-f91b-402f-8d7c-d59594ecca43', 3)");
        // The wizard runs first so that sign-in completes; SignedIn.until then waits until exactly
        // one company is known.
        RunApp.start(new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class));
        SignedIn.until(() -> Profile.getUserCompanies().size() == 1);
        Activity main = RunApp.start();
        settle();
        // click reports whether a view with that text was found and tapped; RunApp.describe dumps
        // the screen as the failure message.
        assertTrue(RunApp.describe(main), click(main, "Тундра Банк"));
        settle();
        shown(main, SMSDialogFragment.class).getView().findViewById(R.id.period_month).performClick();
        settle();
        // Skips the first account choice that the run asks for.
        shown(main, SmsParsingFragment.class).getView().findViewById(R.id.sms_skip_button).performClick();
        settle();
        // Closing the next choice ends the run and keeps what it parsed.
        shown(main, SmsParsingFragment.class).getView().findViewById(R.id.close_button).performClick();
        settle();

        // Rows are account|outcome|payee in numeric order of the amounts, so 5 comes before 10.
        // The balance is the "Dostupno 985,00" of the newest parsed SMS, and the start balance
        // adds back both purchases: 985 + 5 + 10 = 1000.
        assertEquals(tundra + "|5|SHOP\n" + tundra + "|10|CAFE\n", rows(OPERATIONS));
        assertEquals("985|1000\n", rows("SELECT balance, startBalance FROM account WHERE id = ?", tundra));
    }
}
