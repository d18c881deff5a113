/*
 * Works the account editor reached from the account list: creating an account from the plus menu,
 * changing a balance, deleting an account with its operations, and the checks that run on Save.
 * setUp only signs in and takes the cash account's id; start() then reloads the profile and opens
 * the main screen, so each test stores its extra accounts and operations before calling it.
 * Results are read straight from the account, transaction and deletion tables and from the list's
 * text.
 */
package ru.dalretra.android.fragments;

import android.database.Cursor;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.dalretra.android.R;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EditAccountFragmentTest {
    /**
     * The main screen and its account list, set by start(); openEditor needs both.
     */
    private MainActivity mMain;
    private AccountListFragment mList;

    private String mCash;

    @Before
    public void setUp() throws Exception {
        SignedIn.profile();
        mCash = Screens.cash();
    }

    /**
     * Must run after a test's own data is stored, since the profile is reloaded and the list built
     * here.
     */
    private void start() throws Exception {
        Profile.reload();
        mMain = Screens.main();
        mList = Screens.find(mMain, AccountListFragment.class);
    }

    /**
     * Taps the settings button inside the row with the given account title and returns the
     * EditActivity the main screen starts.
     */
    private EditActivity openEditor(String account) throws Exception {
        Screens.tapInRow(mList.mList, account, R.id.settings_button);
        return Screens.follow(mMain);
    }

    @Test
    public void anAccountIsCreatedFromThePlusMenu() throws Exception {
        start();
        Screens.tapMenu(mMain, R.id.plus_item);
        mList.getView().findViewById(R.id.add_account_item).performClick();
        EditActivity edit = Screens.follow(mMain);
        Screens.type(edit, R.id.text_label, "Wallet");
        ((Spinner) edit.findViewById(R.id.type_spinner)).setSelection(3);
        // Spinner position 3 saves as type emoney; 300+50 is worked out to 350 and stored as both
        // balance and start balance, in instrument 1 and counted in the balance.
        Screens.type(edit, R.id.balance, "300+50");
        Screens.tapMenu(edit, R.id.save_item);

        assertTrue(edit.isFinishing());
        assertEquals("emoney|350|350|1|true\n", Screens.query("SELECT type, balance, startBalance, instrument, inBalance"
                + " FROM account WHERE title = 'Wallet'"));
        assertTrue(Screens.texts(mList.mList), Screens.texts(mList.mList).contains("Wallet\n350 ₽\n"));
    }

    @Test
    public void aChangedBalanceIsRecordedAsACorrection() throws Exception {
        start();
        EditActivity edit = openEditor("Cash");
        // Lowers Cash from 1000 to 900.
        Screens.type(edit, R.id.balance, "900");
        Screens.tapMenu(edit, R.id.save_item);

        // The start balance stays at 1000; the fall of 100 becomes an outcome of 100 with Cash on
        // both sides and the correction tag.
        assertEquals("900|1000\n", Screens.query("SELECT balance, startBalance FROM account WHERE id = ?", mCash));
        assertEquals("0|100|" + mCash + "|" + mCash + "|" + Profile.getCorrectionTagId() + "\n", Screens.query(
                "SELECT income, outcome, incomeAccount, outcomeAccount, tag FROM `transaction`"));
        assertTrue(Screens.texts(mList.mList), Screens.texts(mList.mList).contains("Cash\n900 ₽\n"));
    }

    @Test
    public void aDeletedAccountTakesItsOwnOperationsAndFoldsTransfers() throws Exception {
        // Screens.operation takes the outcome account and sum, then the income account and sum,
        // then a payee.
        String card = SignedIn.account("Card", Account.TYPE_CCARD, "500");
        // A transfer of 100 from Cash into the card.
        String transfer = Screens.operation(mCash, 100, card, 100, null);
        String expense = Screens.operation(card, 20, card, 0, "Shop");
        // 50 from the debt account into the card.
        String loan = Screens.operation(Profile.getDebtAccountId(), 50, card, 50, "Ivan");
        // An expense on Cash alone, which the deletion must leave as it is.
        String kept = Screens.operation(mCash, 30, mCash, 0, "Cafe");
        start();
        EditActivity edit = openEditor("Card");
        Screens.tapMenu(edit, R.id.delete_item);
        Screens.answer(true);

        assertTrue(edit.isFinishing());
        assertEquals("", Screens.query("SELECT id FROM account WHERE id = ?", card));
        // A deletion row records the removed account.
        assertEquals("account|" + card + "\n", Screens.query("SELECT object, object_id FROM deletion"));
        // The card's own expense and the debt operation into it are gone; the transfer keeps its
        // id but becomes an outcome of 100 with Cash on both sides and income 0, beside the
        // untouched Cafe expense.
        assertEquals(transfer + "|" + mCash + "|" + mCash + "|0|100\n" + kept + "|" + mCash + "|" + mCash + "|0|30\n",
                Screens.query("SELECT id, incomeAccount, outcomeAccount, income, outcome FROM `transaction` ORDER BY outcome"));
        assertTrue(Screens.texts(mList.mList), !Screens.texts(mList.mList).contains("Card"));
    }

    @Test
    public void theCheckerKeepsAnUntitledAccountOutAndDropsTheLimitOfCash() throws Exception {
        start();
        Screens.tapMenu(mMain, R.id.plus_item);
        mList.getView().findViewById(R.id.add_account_item).performClick();
        EditActivity edit = Screens.follow(mMain);
        // A credit limit is typed but no title.
        Screens.type(edit, R.id.credit_limit, "5");
        Screens.tapMenu(edit, R.id.save_item);

        // Save is refused with a toast, focus moves to the title field and the account table keeps
        // its two rows.
        assertEquals("Enter the account name", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(edit.findViewById(R.id.text_label).hasFocus());
        assertEquals("2\n", Screens.query("SELECT count(*) FROM account"));

        Screens.type(edit, R.id.text_label, "Purse");
        Screens.tapMenu(edit, R.id.save_item);
        // With a title the account saves as the default type cash, and the typed limit of 5 is
        // stored as 0.
        assertEquals("cash|0\n", Screens.query("SELECT type, creditLimit FROM account WHERE title = 'Purse'"));
    }
}
