/*
 * Drives the balance-correction screen through Robolectric and checks what each save writes to the
 * database, starting from two correctable accounts of 1000 made in setUp. One test reaches the
 * screen the way a tap on the three-day tray reminder does, through the main screen, and has the
 * entered balances recorded as correction operations. The other starts the screen in start-balance
 * mode, where a new figure replaces both balance and start balance and no operation is written.
 * Rows are filled by position, so both tests rely on the order the screen shows, Card above
 * Wallet.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.AccountCorrectionActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.support.NotificationUtils;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountCorrectionFragmentTest {
    /**
     * Ids of the two accounts correctable() creates, used to pick their rows back out of the
     * account and transaction tables.
     */
    private String mCash;
    private String mCard;

    @Before
    public void setUp() throws Exception {
        // The profile is created first because the accounts are stored against SignedIn.USER_ID;
        // Profile.reload() runs after both imports, so whatever it loads is read with these
        // accounts in place.
        SignedIn.profile();
        mCash = correctable("Wallet", "cash");
        mCard = correctable("Card", "ccard");
        Profile.reload();
    }

    /** An account the user lets correct, with 1000 on it. */
    private static String correctable(String title, String type) throws Exception {
        // Imports the same id a second time with enableCorrection set and both balance and start
        // balance at 1000, so any entered figure is measured against 1000.
        String id = SignedIn.account(title, type, "1000");
        ObjectTable.importRow(Account.class, new JSONObject().put("id", id).put("title", title).put("type", type)
                .put("instrument", 1).put("user", SignedIn.USER_ID).put("balance", "1000").put("startBalance", "1000")
                .put("inBalance", true).put("enableCorrection", true).put("changed", 1));
        return id;
    }

    /** The correction screen the tray reminder opens (it starts the main screen, which hands on). */
    private static AccountCorrectionActivity fromTrayNotification() throws Exception {
        // The action and the extra both carry TAG_3DAY, the form in which a reminder tap reaches
        // MainActivity.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("notification_" + NotificationUtils.TAG_3DAY)
                .putExtra(NotificationUtils.INTENT_MESSAGE_TAG_KEY, NotificationUtils.TAG_3DAY);
        // MainActivity passes the reminder on by starting the correction screen itself; the looper
        // is settled first, then Screens.follow returns the activity the main screen started.
        MainActivity main = (MainActivity) RunApp.start(tap);
        Screens.settle();
        return Screens.follow(main);
    }

    /**
     * Rows are the child views of accounts_container in screen order, counted from zero.
     */
    private static void enter(Activity activity, int row, String balance) {
        ViewGroup rows = activity.findViewById(R.id.accounts_container);
        ((EditText) rows.getChildAt(row).findViewById(R.id.balance)).setText(balance);
    }

    @Test
    public void actualBalancesBecomeCorrections() throws Exception {
        AccountCorrectionActivity correction = fromTrayNotification();
        assertEquals("Card\n1000\nWallet\n1000\n", Screens.texts(correction.findViewById(R.id.accounts_container)));
        // A difference of one hundredth is the smallest that is corrected.
        enter(correction, 0, "999.99");
        // The field takes an expression: 1000+20.5 evaluates to 1020.5, a rise of 20.5 on the
        // Wallet.
        enter(correction, 1, "1000+20.5");
        Screens.tapMenu(correction, R.id.save_item);
        // The confirmation dialog's context may be wrapped, so getBaseContext is followed until an
        // Activity turns up; it must be the correction screen itself, not the main screen that
        // launched it.
        android.content.Context shownOn = ShadowDialog.getLatestDialog().getContext();
        while (!(shownOn instanceof Activity))
            shownOn = ((android.content.ContextWrapper) shownOn).getBaseContext();
        assertSame(correction, shownOn);
        Screens.answer(true);

        // Balances take the entered figures while start balances stay at 1000, so the differences
        // have to be carried by operations.
        assertEquals("999.99|1000\n1020.5|1000\n", Screens.query("SELECT balance, startBalance FROM account WHERE id IN (?, ?)"
                + " ORDER BY title", mCard, mCash));
        // One operation per account with the profile's correction tag: the Card's fall of 0.01 is
        // an outcome, the Wallet's rise of 20.5 an income; ordering by income puts the 0 row
        // first.
        assertEquals(mCard + "|0|0.01|" + Profile.getCorrectionTagId() + "\n" + mCash + "|20.5|0|" + Profile.getCorrectionTagId()
                + "\n", Screens.query("SELECT outcomeAccount, income, outcome, tag FROM `transaction` ORDER BY income"));
        // STATUS is 2 after corrections are saved, against 1 in the start-balance test below.
        assertEquals(2, shadowOf(correction).getResultIntent().getIntExtra(AccountCorrectionActivity.STATUS, 0));
        assertTrue(correction.isFinishing());
    }

    @Test
    public void theWizardMovesStartBalancesAndUnchangedRowsStayAsTheyAre() throws Exception {
        // Started directly with START_BALANCE_CORRECTION set, not through the reminder.
        AccountCorrectionActivity correction = (AccountCorrectionActivity) RunApp.start(new Intent(
                RuntimeEnvironment.getApplication(), AccountCorrectionActivity.class)
                .putExtra(AccountCorrectionActivity.START_BALANCE_CORRECTION, true));
        enter(correction, 0, "1200");
        Screens.tapMenu(correction, R.id.save_item);
        Screens.answer(true);

        // Only row 0, the Card, changed: its balance and start balance both become 1200, while the
        // Wallet keeps 1000 in both.
        assertEquals("1200|1200\n1000|1000\n", Screens.query("SELECT balance, startBalance FROM account WHERE id IN (?, ?)"
                + " ORDER BY title", mCard, mCash));
        // Moving a start balance writes no operation at all.
        assertEquals("", Screens.query("SELECT id FROM `transaction`"));
        assertEquals(1, shadowOf(correction).getResultIntent().getIntExtra(AccountCorrectionActivity.STATUS, 0));
    }
}
