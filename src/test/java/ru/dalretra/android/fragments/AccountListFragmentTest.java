/*
 * Checks the account list on the main screen against a fixed set of accounts: the rouble cash
 * account from Screens.cash(), a credit card with a limit, a dollar account, an archived account
 * and one left out of the balance, plus debt operations in both directions and one card expense.
 * The first test reads the rendered rows and toolbar totals, then switches the toolbar mode, shows
 * archived accounts, switches to all accounts and opens the report, checking the setting each
 * switch stores. The second test taps rows and checks how the timeline is filtered.
 */
package ru.dalretra.android.fragments;

import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A 2000dp-high screen lets the list lay out more rows at once for Screens.texts to read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AccountListFragmentTest {
    private String mCard;

    /** An account as the sync stores it: in roubles and counted in the balance unless the fields say otherwise. */
    private static String account(String title, String type, String balance, JSONObject fields) throws Exception {
        String id = UUID.randomUUID().toString();
        ObjectTable.importRow(Account.class, fields.put("id", id).put("title", title).put("type", type)
                .put("balance", balance).put("instrument", fields.optInt("instrument", 1)).put("user", SignedIn.USER_ID)
                .put("inBalance", fields.optBoolean("inBalance", true)).put("changed", ZenDate.getUnixTimestamp()));
        return id;
    }

    @Before
    public void setUp() throws Exception {
        SignedIn.profile();
        String cash = Screens.cash();
        // A balance of −12.345 against a limit of 100 is shown rounded as −12.35, and 100 − 12.345
        // = 87.655 as 87.66 available.
        mCard = account("Card", "ccard", "-12.345", new JSONObject().put("creditLimit", 100));
        account("Dollars", "cash", "10", new JSONObject().put("instrument", 2));
        account("Old", "cash", "7", new JSONObject().put("archive", true));
        account("Stash", "cash", "300", new JSONObject().put("inBalance", false));
        // Ivan owes 500 (lent from Cash), Petr lent 200.
        Screens.operation(cash, 500, Profile.getDebtAccountId(), 500, "Ivan");
        Screens.operation(Profile.getDebtAccountId(), 200, cash, 200, "Petr");
        // An expense of 20 on the card alone, payee Shop, which the second test looks for in the
        // card's filtered timeline.
        Screens.operation(mCard, 20, mCard, 0, "Shop");
        // Reloaded only after every account and operation is stored.
        Profile.reload();
    }

    @Test
    public void theListShowsAccountsTotalsAndModes() throws Exception {
        MainActivity main = Screens.main();
        AccountListFragment list = Screens.find(main, AccountListFragment.class);
        String shown = Screens.texts(list.mList);
        // Screens.texts joins the shown texts one per line; the dollar account shows its own
        // currency, not a converted sum.
        assertTrue(shown, shown.contains("Cash\n1 000 ₽\n⋮\nDollars\n10 $\n"));
        assertTrue(shown, shown.contains("Card\nBalance\nAvailable\n−12.35 ₽\n87.66 ₽\n"));
        // The debt account shows 500 − 200 = 300, with the debtor and the lender listed under
        // separate headers.
        assertTrue(shown, shown.contains("Debts\n300 ₽\n") && shown.contains("Debtors\nIvan\n500 ₽\nLenders\nPetr\n200 ₽\n"));
        // Archived and out-of-balance accounts stay hidden in the default mode.
        assertFalse(shown, shown.contains("Stash") || shown.contains("Old"));
        View toolbar = main.getToolbarContent();
        assertEquals("I have\n1 600\nAvailable\n1 687.66\n", Screens.texts(toolbar));

        // A tap on the toolbar switches its mode, shows balance_container and stores false under
        // TOOLBAR_HAVE_MODE_KEY.
        toolbar.performClick();
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.balance_container).getVisibility());
        assertTrue(Screens.texts(toolbar), Screens.texts(toolbar).contains("1 887.66"));
        assertFalse(DalreTra.getSettings().getBoolean(AccountListFragment.TOOLBAR_HAVE_MODE_KEY, true));

        Screens.tapRow(list.mList, "Show archived");
        assertTrue(Screens.texts(list.mList), Screens.texts(list.mList).contains("Archived\nOld\n7 ₽\n"));
        // all_selector switches to every account, bringing in the out-of-balance Stash and storing
        // false under ACCOUNT_LIST_MODE_KEY; settle lets the list redraw before it is read.
        list.mList.findViewById(R.id.all_selector).performClick();
        Screens.settle();
        assertTrue(Screens.texts(list.mList), Screens.texts(list.mList).contains("Stash\n300 ₽\n"));
        assertFalse(DalreTra.getSettings().getBoolean(AccountListFragment.ACCOUNT_LIST_MODE_KEY, true));

        list.mList.findViewById(R.id.settings_button).performClick();
        Screens.settle();
        // The report opens under the list; its dollar line shows 10 as 600 ₽, a rate of 60.
        String report = Screens.texts(Screens.find(list, AccountReportFragment.class).getView());
        assertTrue(report, report.startsWith("Total I have\n1 900\n") && report.contains("USD\n10\n600 ₽\n"));
    }

    @Test
    public void anAccountOrAPersonOpensItsOperations() throws Exception {
        MainActivity main = Screens.main();
        AccountListFragment list = Screens.find(main, AccountListFragment.class);
        // Tapping an account row filters the timeline to that account, so the card's Shop expense
        // shows and the debt operation on Cash does not.
        Screens.tapRow(list.mList, "Card");
        View timeline = Screens.find(main, TimelineFragment.class).getView();
        assertTrue(Screens.texts(timeline), Screens.texts(timeline).contains("Filter is on\n"));
        assertTrue(Screens.texts(timeline), Screens.texts(timeline).contains("Shop\n"));
        assertFalse(Screens.texts(timeline), Screens.texts(timeline).contains("Ivan\n"));

        // A person's row replaces the card filter with that person's debt operations.
        Screens.tapRow(list.mList, "Ivan");
        assertTrue(Screens.texts(timeline), Screens.texts(timeline).contains("Lent\nCash\nIvan\n−500 ₽\n"));
        assertFalse(Screens.texts(timeline), Screens.texts(timeline).contains("Shop\n"));
    }
}
