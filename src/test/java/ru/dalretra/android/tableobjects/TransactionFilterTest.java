/*
 * Checks that the copy constructor carries every criterion over into sets of its own. It also
 * checks that saving a filter twice with identical criteria leaves one stored row, read back with
 * the same type, accounts and payees. Deleting that row empties the table.
 */
package ru.dalretra.android.tableobjects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What a filter keeps when the timeline copies it, and what a saved one keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionFilterTest {

    @Test
    public void aCopyKeepsEveryCriterionAndOwnsItsSets() {
        TransactionFilter source = new TransactionFilter();
        source.type = MoneyObject.Direction.outcome;
        source.accounts.add("a1");
        source.tags.add("t1");
        source.firstTags.add("t1");
        source.orderBy = "date ASC";

        TransactionFilter copy = new TransactionFilter(source);
        assertEquals("outcome [a1] [t1] [t1] date ASC", copy.type + " " + copy.accounts + " " + copy.tags + " "
                + copy.firstTags + " " + copy.orderBy);
        // Changing the copy's sets must leave the source's sets as they were. This shows the copy
        // builds new collections instead of sharing them.
        copy.accounts.add("a2");
        copy.firstTags.clear();
        assertEquals("[a1] [t1]", source.accounts + " " + source.firstTags);
    }

    @Test
    public void aSavedFilterKeepsItsCriteriaUntilDeleted() throws Exception {
        SignedIn.profile();
        TransactionFilter filter = new TransactionFilter();
        filter.source = TransactionFilter.SOURCE_TIMELINE;
        filter.type = MoneyObject.Direction.income;
        filter.accounts.add("a1");
        // A null payee is a valid criterion and comes back from storage as "[null]".
        filter.payees.add(null);
        filter.saveNow();
        // saved again with the same criteria under another id: one row stays
        TransactionFilter again = new TransactionFilter(filter);
        // With the id cleared, this save would insert a second row. The check below expects the
        // matching existing filter to be kept instead, leaving one row.
        again.id = null;
        again.source = TransactionFilter.SOURCE_TIMELINE;
        again.saveNow();

        // The search uses source "0" to find the timeline's saved filters.
        ArrayList<TransactionFilter> saved = ObjectTable.search(TransactionFilter.class, "source = ?", new String[]{"0"});
        assertEquals(1, saved.size());
        assertEquals(Arrays.asList(MoneyObject.Direction.income, "[a1]", "[null]"),
                Arrays.asList(saved.get(0).type, saved.get(0).accounts.toString(), saved.get(0).payees.toString()));

        saved.get(0).deleteNow();
        // The table is empty afterwards, so no second copy was hidden behind the first.
        assertTrue(Taps.rows("SELECT id FROM transaction_filter").isEmpty());
    }
}
