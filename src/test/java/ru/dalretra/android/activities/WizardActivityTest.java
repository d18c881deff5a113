/*
 * Registers a new user through SignInActivityTest's helpers against a started ApiServer, then
 * drives the wizard that the registration opens. The server is seeded with a company and a phone
 * number, and the fake SMS inbox holds one message from that number, so the wizard reaches its
 * goal step. The test picks USD in the currency spinner, passes the parsing step, and checks the
 * chosen currency id on the user and on every account. It then clicks a goal row and checks the
 * goal the server stored and the main screen that opens next.
 */
package ru.dalretra.android.activities;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.sms.Inbox;
import ru.dalretra.android.widget.Spinner;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    private ApiServer server;

    @After
    public void stop() {
        SignedIn.stop(server);
    }

    @Test
    public void theWizardSetsTheCurrencyEverywhereSendsTheGoalAndOpensTheMainScreen() throws Exception {
        server = ApiServer.start();
        // Points the app at this server before the sign-in screen is opened, so registration and
        // sync go to it.
        DalreTra.getSettings().edit().putString(DalreTraAPI.SERVER_URL_KEY, server.url()).commit();
        // The goal step is for a user whose phone holds messages of a bank the server knows.
        server.addRows("company", new JSONArray().put(new JSONObject().put("id", 4624).put("title", "Bank")));
        // The phone row links number "900" to company 4624, and "900" is also the sender of the
        // inbox message added below.
        server.addRows("phone", new JSONArray().put(new JSONObject().put("id", 1).put("company", 4624).put("number", "900")));
        // Installed before Inbox.add so that the added message has an inbox to go into.
        Inbox.install();
        Inbox.add("900", "Card *1234 purchase 100.00 RUB", System.currentTimeMillis());
        Activity signIn = SignInActivityTest.open(R.id.register_button);
        SignInActivityTest.submit(signIn, "ann", "secret", null);
        SignedIn.until(signIn::isFinishing);
        Activity wizard = RunApp.start(shadowOf(signIn).getNextStartedActivity());
        assertEquals(WizardActivity.class, wizard.getClass());

        Spinner<?> currency = wizard.findViewById(R.id.instrument);
        // Selects the item whose shortTitle is USD; if several matched, the last one would stay
        // selected.
        for (int i = 0; i < currency.getAdapter().getCount(); i++)
            if (((Instrument) currency.getAdapter().getItem(i)).shortTitle.equals("USD"))
                currency.setSelection(i);
        wizard.findViewById(R.id.done_button).performClick();
        // The parsing step appears after the currency is saved, so the test waits for its checkbox
        // before clicking it.
        SignedIn.until(() -> wizard.findViewById(R.id.checkbox_parse_none) != null);
        wizard.findViewById(R.id.checkbox_parse_none).performClick();
        wizard.findViewById(R.id.parse_button).performClick();
        SignedIn.until(() -> wizard.findViewById(R.id.recycler_view) != null);
        // The USD choice is stored as instrument id 2 on the user and on each account.
        assertEquals(2L, (long) Profile.getUser().currency);
        for (Account account : Profile.getAccounts().values())
            assertEquals(2L, (long) account.instrument);

        RecyclerView goals = wizard.findViewById(R.id.recycler_view);
        goals.measure(0, 0);
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition would have no holder to return.
        goals.layout(0, 0, 480, 1600);
        // The row at adapter position 3 is the one whose click sends "debt" as the main goal.
        goals.findViewHolderForAdapterPosition(3).itemView.performClick();
        SignedIn.until(() -> server.rows("ann", "user").optJSONObject(0).has("mainGoal"));
        assertEquals("debt", server.rows("ann", "user").getJSONObject(0).getString("mainGoal"));
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }
}
