/*
 * Drives the operation editor opened by the timeline's Add button or by tapping an operation's
 * row, finding buttons by their visible text, then checks the transaction, merchant and account
 * tables and the main screen's description. start() signs in with the default profile, whose Cash
 * holds 1000, starts the app and opens the editor; each test ends with Taps.finish(). The cases
 * cover expression sums, a locale whose digit grouping uses dots, splitting across categories, the
 * refusal of a transfer without both sums and of a loan without a payee, editing and deleting,
 * saving before the first sync, and Back over a popup.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.tableobjects.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Recording, splitting, transferring, lending, editing and deleting operations from the timeline's Add button and rows.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTransactionFragmentTest {
    /**
     * Cash's balance, read after saves; the profile starts it at 1000.
     */
    private static final String CASH = "SELECT balance FROM `account` WHERE title = 'Cash'";

    /**
     * The main activity, kept so its description can be checked after the editor closes.
     */
    private Activity mMain;

    @After
    public void tearDown() {
        Taps.finish();
    }

    /**
     * The main screen is settled before the Add button is looked up.
     */
    private Activity start() throws Exception {
        SignedIn.profile();
        mMain = RunApp.start();
        Taps.settle();
        return Taps.open(mMain, "Add");
    }

    /** Saves; the short report of a paid user's expense closes with Done. */
    private void save(Activity edit) {
        // Done is tapped only when it is found, so a save that shows no report passes as well.
        Taps.tap(edit, "Save");
        if (Taps.find(edit.getWindow().getDecorView(), "Done") != null) {
            Taps.tap(edit, "Done");
        }
    }

    @Test
    public void recordsAnExpenseWithAnExpressionSum() throws Exception {
        // Taps.tag returns the new category's id, compared against the saved tag column.
        String food = Taps.tag("Food", false);
        Activity edit = start();
        Taps.type(edit, R.id.sum, "100+50");
        Taps.tap(edit, "Food");
        Taps.type(edit, R.id.payee_line, "Shop");
        Taps.type(edit, R.id.comment_line, "milk");
        save(edit);

        assertTrue(edit.isFinishing());
        // 100+50 is stored as an outcome of 150 with income 0; the payee also becomes a merchant
        // titled Shop, and the last column is 1 because the expense has the same account on both
        // sides.
        assertEquals("150 0 " + food + " Shop milk Shop 1", String.join(" ", Taps.rows("SELECT outcome, income, tag, payee, "
                + "comment, (SELECT title FROM merchant WHERE id = merchant), incomeAccount = outcomeAccount FROM `transaction`").get(0)));
        // 1000 − 150 = 850.
        assertEquals("850", Taps.value(CASH));
        String screen = RunApp.describe(mMain);
        assertTrue(screen, screen.contains("Shop\n  milk") && screen.contains("I have\n  850"));
    }

    /**
     * The German locale groups digits with dots, yet the typed dot is read as a decimal mark:
     * 12.50 saves as 12.5.
     */
    @Test
    @Config(qualifiers = "de")
    public void aDotTypedInTheSumIsItsDecimalMarkInALanguageThatGroupsWithDots() throws Exception {
        Activity edit = start();
        Taps.type(edit, R.id.sum, "12.50");
        save(edit);
        assertEquals("12.5", Taps.value("SELECT outcome FROM `transaction`"));
    }

    @Test
    public void splitsAnExpenseAcrossTwoCategories() throws Exception {
        String food = Taps.tag("Food", false);
        String home = Taps.tag("Home", false);
        Activity edit = start();
        Taps.type(edit, R.id.sum, "150");
        Taps.tap(edit, "Food");
        Taps.tap(edit, "Home");
        Taps.tap(edit, "Split");
        ViewGroup split = (ViewGroup) edit.findViewById(R.id.split_view);
        // Split turns the two chosen categories into two sum rows; the second is set to 40 and the
        // first takes the rest, 150 − 40 = 110.
        assertEquals(2, split.getChildCount());
        ((EditText) split.getChildAt(1).findViewById(R.id.sum)).setText("40");
        save(edit);

        List<String[]> rows = Taps.rows("SELECT outcome, tag, created FROM `transaction` ORDER BY created");
        assertEquals(2, rows.size());
        assertEquals("110 " + food, rows.get(0)[0] + " " + rows.get(0)[1]);
        assertEquals("40 " + home, rows.get(1)[0] + " " + rows.get(1)[1]);
        // The parts are stored with created stamps one apart, the first category first.
        assertEquals(Long.parseLong(rows.get(0)[2]) + 1, Long.parseLong(rows.get(1)[2]));
        // The split still takes 150 in all from Cash.
        assertEquals("850", Taps.value(CASH));
    }

    @Test
    public void transfersBetweenOwnAccountsOnlyWithBothSums() throws Exception {
        SignedIn.profile();
        // A card at 0 is added before the app starts, so the editor has a second account to
        // transfer between.
        SignedIn.account("Card", Account.TYPE_CCARD, "0");
        mMain = RunApp.start();
        Activity edit = Taps.open(mMain, "Add");
        Taps.tap(edit, "Expense");
        Taps.tap(edit, "Transfer");
        Taps.type(edit, R.id.outcome, "100");
        // A transfer needs both sums: an income of 0 is refused with a toast and nothing is
        // written.
        Taps.type(edit, R.id.income, "0");
        Taps.tap(edit, "Save");
        assertEquals("Enter the sum", ShadowToast.getTextOfLatestToast());
        assertEquals("0", Taps.value("SELECT count(*) FROM `transaction`"));

        Taps.type(edit, R.id.income, "100");
        save(edit);
        assertTrue(edit.isFinishing());
        // The card is the outcome side and Cash the income side, with no tag or payee.
        assertEquals("100 100 Card Cash null null", String.join(" ", Taps.rows("SELECT outcome, income, "
                + "(SELECT title FROM account WHERE id = outcomeAccount), (SELECT title FROM account WHERE id = incomeAccount), "
                + "tag, payee FROM `transaction`").get(0)).replace("  ", " "));
        // Card goes from 0 to −100 and Cash from 1000 to 1100.
        assertEquals("-100", Taps.value("SELECT balance FROM `account` WHERE title = 'Card'"));
        assertEquals("1100", Taps.value(CASH));
        assertTrue(RunApp.describe(mMain).contains("Transfer\n  Card\n  Cash"));
    }

    @Test
    public void lendsToAPersonOnlyWithAPayee() throws Exception {
        Activity edit = start();
        Taps.tap(edit, "Expense");
        // Debt and then Lent switch the form to lending, which needs a payee.
        Taps.tap(edit, "Debt");
        Taps.tap(edit, "Lent");
        Taps.type(edit, R.id.sum, "500");
        Taps.tap(edit, "Save");
        assertEquals("Enter the payee", ShadowToast.getTextOfLatestToast());
        assertEquals("0", Taps.value("SELECT count(*) FROM `transaction`"));

        Taps.type(edit, R.id.payee_line, "Ivan");
        save(edit);
        assertTrue(edit.isFinishing());
        // The loan is an outcome of 500 from Cash and an income of 500 to Debts, with the payee
        // also saved as a merchant; the query keeps only rows whose opIncome is null.
        assertEquals("500 500 Cash Debts Ivan Ivan", String.join(" ", Taps.rows("SELECT outcome, income, "
                + "(SELECT title FROM account WHERE id = outcomeAccount), (SELECT title FROM account WHERE id = incomeAccount), "
                + "payee, (SELECT title FROM merchant WHERE id = merchant) FROM `transaction` WHERE opIncome IS NULL").get(0)));
        assertEquals("500", Taps.value(CASH));
        assertEquals("500", Taps.value("SELECT balance FROM `account` WHERE title = 'Debts'"));
        assertTrue(RunApp.describe(mMain).contains("Lent\n  Cash\n  Ivan"));
    }

    @Test
    public void editsAndDeletesAnOperationFromItsRow() throws Exception {
        Taps.tag("Food", false);
        Activity edit = start();
        Taps.type(edit, R.id.sum, "100");
        Taps.tap(edit, "Food");
        save(edit);

        // Tapping the operation's row, found by its category, reopens it in the editor.
        edit = Taps.open(mMain, "Food");
        Taps.type(edit, R.id.sum, "120");
        save(edit);
        // Editing changes the same row rather than adding one, and Cash follows: 1000 − 120 = 880.
        assertEquals("120", Taps.value("SELECT outcome FROM `transaction`"));
        assertEquals("880", Taps.value(CASH));

        edit = Taps.open(mMain, "Food");
        Taps.tap(edit, "Delete");
        // Delete asks in a dialog, confirmed with its OK button.
        Taps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        assertTrue(edit.isFinishing());
        // The row stays in the table with state deleted, and Cash returns to 1000.
        assertEquals("deleted", Taps.value("SELECT state FROM `transaction`"));
        assertEquals("1000", Taps.value(CASH));
        assertFalse(RunApp.describe(mMain).contains("Food"));
    }

    /** Before the first sync finished (no server stamp yet) a saved operation still reaches the lists. */
    @Test
    public void anOperationSavedBeforeTheFirstSyncReachesTheTimeline() throws Exception {
        SignedIn.profile();
        OAuthUtils.setLastServerTimestamp(0);
        mMain = RunApp.start();
        Activity edit = Taps.open(mMain, "Add");
        Taps.type(edit, R.id.sum, "30");
        Taps.type(edit, R.id.comment_line, "bread");
        save(edit);

        // 1000 − 30 = 970, and both the comment and the new total reach the main screen.
        assertEquals("970", Taps.value(CASH));
        String screen = RunApp.describe(mMain);
        assertTrue(screen, screen.contains("bread") && screen.contains("I have\n  970"));
    }

    /** An unpaid user's "+" in the category grid shows the subscription offer; Back closes it, not the form. */
    @Test
    public void backClosesAPopupOverTheEditorFirst() throws Exception {
        SignedIn.profile(null);
        mMain = RunApp.start();
        Activity edit = Taps.open(mMain, "Add");
        Taps.type(edit, R.id.sum, "70");
        // The ... button expands the category grid.
        Taps.tap(edit, "...");
        // The last cell of the grid's first row is clicked, which opens the subscription offer.
        ViewGroup cells = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.tag_grid_view)).getChildAt(0);
        cells.getChildAt(cells.getChildCount() - 1).performClick();
        Taps.settle();
        assertTrue(RunApp.describe(edit).contains("Subscribe"));

        edit.onBackPressed();
        Taps.settle();
        // Back closed only the popup: the editor stays open and the typed 70 is kept.
        assertFalse(edit.isFinishing());
        String screen = RunApp.describe(edit);
        assertTrue(screen, !screen.contains("Subscribe") && screen.contains("70"));
    }
}
