/*
 * Checks the suggestions made for a new outcome from past operations. The history helper saves
 * three coffee purchases on a card and two food purchases in cash, and it keeps the card and tag
 * ids in fields for the asserts. One test types sums into the editor and reads the hints and the
 * category grid. The other marks the history as bank-imported and calls SuggestBuilder directly,
 * once as an entry by hand and once as an import.
 */
package ru.dalretra.android.suggest;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.fragments.EditTransactionFragment;
import ru.dalretra.android.fragments.Operations;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.widget.EditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SuggestBuilderTest {
    /**
     * Set by history() and read by the asserts.
     */
    private String mCard;
    private String mCoffee;
    private String mFood;

    /** Coffee 150 at Starbucks from the card on each of the last three days, Food 1000 at the market in cash before. */
    private Transaction[] history() throws Exception {
        SignedIn.profile();
        String cash = Operations.cash();
        mCard = SignedIn.account("Card", Account.TYPE_CCARD, "5000");
        mCoffee = Operations.tag("Coffee", null);
        mFood = Operations.tag("Food", null);
        Transaction[] history = new Transaction[5];
        // Coffee 150 on each of days -1, -2 and -3; the two 1000 food purchases in cash fall on
        // days -4 and -5.
        for (int i = 0; i < 3; i++) {
            history[i] = Operations.outcome(mCard, mCoffee, "150", ZenDate.getDayWithOffset(new Date(), -1 - i), "Starbucks");
        }
        history[3] = Operations.outcome(cash, mFood, "1000", ZenDate.getDayWithOffset(new Date(), -4), "Market");
        history[4] = Operations.outcome(cash, mFood, "1000", ZenDate.getDayWithOffset(new Date(), -5), "Market");
        return history;
    }

    @Test
    public void theSumEnteredForANewOutcomeSuggestsItsCategoryPayeeAndAccount() throws Exception {
        history();
        Activity main = RunApp.start();
        // the editor of a new outcome, as the timeline's "Add" opens it
        EditTransactionFragment.EditEvent event = new EditTransactionFragment.EditEvent();
        event.type = MoneyObject.Direction.outcome;
        Activity edit = RunApp.start(EditActivity.getIntent(main, event));
        View form = edit.getWindow().getDecorView();

        ((EditText) form.findViewById(R.id.sum)).setText("1000");
        Taps.settle();
        // A sum of 1000 matches the market purchases, so the payee and account hints show them and
        // Food leads the grid.
        assertEquals("Market", hint(form, R.id.payee_line));
        assertEquals("Cash", hint(form, R.id.account_line));
        assertTrue(Operations.texts(form.findViewById(R.id.tag_grid_view)).startsWith("Fo | Food"));

        ((EditText) form.findViewById(R.id.sum)).setText("160");
        Taps.settle();
        // 160, which matches no past sum, still leads to the coffee history.
        assertEquals("Starbucks", hint(form, R.id.payee_line));
        assertNull(hint(form, R.id.account_line)); // the card is the one chosen already
        assertTrue(Operations.texts(form.findViewById(R.id.tag_grid_view)).startsWith("Co | Coffee"));
    }

    private static String hint(View form, int line) {
        View hint = form.findViewById(line).findViewById(R.id.hint_label);
        // Returns the hint text only while the label is visible, and null otherwise.
        return hint.getVisibility() == View.VISIBLE ? ((android.widget.TextView) hint).getText().toString() : null;
    }

    @Test
    public void bankImportedOperationsSuggestCategoriesButNoAccountForAnEntryByHand() throws Exception {
        for (Transaction transaction : history()) {
            // Setting outcomeBankID marks each past outcome as bank-imported, and saving it again
            // stores the mark.
            transaction.outcomeBankID = "bank-" + transaction.id;
            Operations.save(transaction);
        }
        // The by-hand builder (first argument true) suggests the coffee tag for 160 but leaves the
        // account and payee null. The import builder (false) given 990 returns the food tag, the
        // market payee and the cash account.
        SuggestBuilder.Data byHand = new SuggestBuilder(true, new Date(), MoneyObject.Direction.outcome, null)
                .suggest(new BigDecimal(160), 1L, new SuggestBuilder.Data(), null);
        assertEquals(mCoffee, byHand.tag.iterator().next());
        assertNull(byHand.account);
        assertNull(byHand.payee);

        SuggestBuilder.Data imported = new SuggestBuilder(false, new Date(), MoneyObject.Direction.outcome, null)
                .suggest(new BigDecimal(990), 1L, new SuggestBuilder.Data(), null);
        assertEquals(mFood, imported.tag.iterator().next());
        assertEquals("Market", imported.payee);
        assertEquals(Operations.cash(), imported.account);
    }
}
