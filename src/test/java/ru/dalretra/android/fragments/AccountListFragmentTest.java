package ru.dalretra.android.fragments;

import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AccountListFragmentTest {
    private String mCard;

    @Before
    public void setUp() throws Exception {
        SignedIn.profile();
        mCard = SignedIn.account("Card", Account.TYPE_CCARD, "-12.345");
        SignedIn.account("Old", Account.TYPE_CASH, "7");
        SignedIn.account("Stash", Account.TYPE_CASH, "300");
        ObjectTable.importRow(Account.class, new JSONObject().put("id", "33333333-3333-3333-3333-333333333333")
                .put("title", "Dollars").put("type", "cash").put("instrument", 2).put("user", SignedIn.USER_ID)
                .put("balance", "10").put("inBalance", true).put("changed", ZenDate.getUnixTimestamp()));
        long now = ZenDate.getUnixTimestamp();
        ObjectTable.importRow(Account.class, new JSONObject().put("id", Profile.getAccounts().values().stream()
                .filter(a -> "Old".equals(a.title)).findFirst().get().id).put("title", "Old").put("type", "cash")
                .put("instrument", 1).put("user", SignedIn.USER_ID).put("balance", "7").put("archive", true)
                .put("inBalance", true).put("changed", now));
        ObjectTable.importRow(Account.class, new JSONObject().put("id", mCard).put("title", "Card").put("type", "ccard")
                .put("instrument", 1).put("user", SignedIn.USER_ID).put("balance", "-12.345").put("creditLimit", 100)
                .put("inBalance", true).put("changed", now));
        // Stash is not counted in the balance; Ivan owes 500 (lent from Cash), Petr lent 200.
        Profile.reload();
        Account stash = Profile.getAccounts().values().stream().filter(a -> "Stash".equals(a.title)).findFirst().get();
        stash.inBalance = false;
        stash.saveNow();
        ObjectTable.importRow(Transaction.class, new JSONObject().put("id", "11111111-1111-1111-1111-111111111111")
                .put("user", SignedIn.USER_ID).put("date", ZenDate.format(ZenDate.FORMAT_SQL, new java.util.Date()))
                .put("income", 500).put("incomeAccount", Profile.getDebtAccountId()).put("incomeInstrument", 1)
                .put("outcome", 500).put("outcomeAccount", cash()).put("outcomeInstrument", 1)
                .put("payee", "Ivan").put("changed", now));
        Screens.operation(mCard, 20, mCard, 0, "Shop");
        Screens.operation(Profile.getDebtAccountId(), 200, cash(), 200, "Petr");
        Profile.reload();
    }

    private static String cash() {
        return Profile.getAccounts().values().stream().filter(a -> "Cash".equals(a.title)).findFirst().get().id;
    }

    @Test
    public void theListShowsAccountsTotalsAndModes() throws Exception {
        MainActivity main = Screens.main();
        AccountListFragment list = Screens.find(main, AccountListFragment.class);
        String shown = Screens.texts(list.mList);
        assertTrue(shown, shown.contains("Cash\n1 000 ₽\n⋮\nDollars\n10 $\n"));
        assertTrue(shown, shown.contains("Card\nBalance\nAvailable\n−12.35 ₽\n87.66 ₽\n"));
        assertTrue(shown, shown.contains("Debts\n300 ₽\n") && shown.contains("Debtors\nIvan\n500 ₽\nLenders\nPetr\n200 ₽\n"));
        assertFalse(shown, shown.contains("Stash") || shown.contains("Old"));
        View toolbar = main.getToolbarContent();
        assertEquals("I have\n1 600\nAvailable\n1 687.66\n", Screens.texts(toolbar));

        toolbar.performClick();
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.balance_container).getVisibility());
        assertTrue(Screens.texts(toolbar), Screens.texts(toolbar).contains("1 887.66"));
        assertFalse(DalreTra.getSettings().getBoolean(AccountListFragment.TOOLBAR_HAVE_MODE_KEY, true));

        Screens.tapRow(list.mList, "Show archived");
        assertTrue(Screens.texts(list.mList), Screens.texts(list.mList).contains("Archived\nOld\n7 ₽\n"));
        list.mList.findViewById(R.id.all_selector).performClick();
        Screens.settle();
        assertTrue(Screens.texts(list.mList), Screens.texts(list.mList).contains("Stash\n300 ₽\n"));
        assertFalse(DalreTra.getSettings().getBoolean(AccountListFragment.ACCOUNT_LIST_MODE_KEY, true));

        list.mList.findViewById(R.id.settings_button).performClick();
        Screens.settle();
        String report = Screens.texts(Screens.find(list, AccountReportFragment.class).getView());
        assertTrue(report, report.startsWith("Total I have\n1 900\n") && report.contains("USD\n10\n600 ₽\n"));
    }

    @Test
    public void anAccountOrAPersonOpensItsOperations() throws Exception {
        MainActivity main = Screens.main();
        AccountListFragment list = Screens.find(main, AccountListFragment.class);
        Screens.tapRow(list.mList, "Card");
        View timeline = Screens.find(main, TimelineFragment.class).getView();
        assertTrue(Screens.texts(timeline), Screens.texts(timeline).contains("Filter is on\n"));
        assertTrue(Screens.texts(timeline), Screens.texts(timeline).contains("Shop\n"));
        assertFalse(Screens.texts(timeline), Screens.texts(timeline).contains("Ivan\n"));

        Screens.tapRow(list.mList, "Ivan");
        assertTrue(Screens.texts(timeline), Screens.texts(timeline).contains("Lent\nCash\nIvan\n−500 ₽\n"));
        assertFalse(Screens.texts(timeline), Screens.texts(timeline).contains("Shop\n"));
    }
}
