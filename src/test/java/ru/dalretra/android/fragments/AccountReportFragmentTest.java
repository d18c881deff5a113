/*
 * Builds a profile with a dollar cash account, a rouble credit card in debt and a loan to a
 * person, opens the account list from the app menu and presses its Report button, then compares
 * the whole report text. The activity is then recreated as after the process is killed, and the
 * restored account list must hold no child fragment.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountReportFragmentTest {

    @Test
    public void theReportButtonOfTheAccountsShowsTotalsDebtsAndCurrencies() throws Exception {
        SignedIn.profile();
        Account dollars = new Account();
        dollars.title = "Dollars";
        dollars.type = Account.TYPE_CASH;
        // Instrument 2 is the currency the report shows as USD; instrument 1 shows as RUB.
        dollars.instrument = 2L;
        dollars.balance = dollars.startBalance = new BigDecimal(100);
        dollars.inBalance = true;
        dollars.user = SignedIn.USER_ID;
        Operations.save(dollars);
        Account card = new Account();
        card.title = "Credit card";
        card.type = Account.TYPE_CCARD;
        card.instrument = 1L;
        // A card at −1000 with a limit of 5000: the report counts the 1000 as owed.
        card.creditLimit = new BigDecimal(5000);
        card.balance = card.startBalance = new BigDecimal(-1000);
        card.inBalance = true;
        card.user = SignedIn.USER_ID;
        Operations.save(card);
        // An outcome of 500 from cash, turned into a loan by giving it the debt account as its
        // income side with the same 500.
        Transaction lent = Operations.outcome(Operations.cash(), null, "500", new Date(), "Ivan");
        lent.incomeAccount = Profile.getDebtAccountId();
        lent.income = new BigDecimal(500);
        Operations.save(lent);

        Activity activity = RunApp.start();
        // Opens menu entry 0; the visible AccountListFragment is then taken from the fragment
        // manager.
        Operations.openMenu(activity, 0);
        Fragment accounts = ((AppCompatActivity) activity).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccountListFragment && f.isVisible()).findFirst().get();
        // Row views are built through the adapter rather than read from the screen.
        ListView list = ShellSteps.first(accounts.getView(), ListView.class);
        // the mode picker, the list's second row
        Taps.find(list.getAdapter().getView(1, null, list), "Report").performClick();
        Taps.settle();
        // The report is a child fragment of the account list in content_frame; its currency shares
        // round 6000 / 7000 ≈ 85.7% to 86% and 1000 / 7000 ≈ 14.3% to 14%.
        Fragment report = accounts.getChildFragmentManager().findFragmentById(R.id.content_frame);
        // USD at 60: have 1000 + 100 × 60 = 7000, owed 1000; Ivan owes 500 (the debt account holds it): balance 6500
        assertEquals("Total I have | 7 000 | Total balance | 6 500 | Total owed | 1 000 | I have | 7 000 | Balance | 6 500"
                + " | Owed | 1 000 | Lenders | 0 | Debtors | 500 | Currencies"
                + " | 86% | USD | 100 | 6 000 ₽ | 14% | RUB | 1 000 | 1 000 ₽", Operations.texts(report.getView()));

        // the app is killed in the background with the report open: the system restores the accounts, and the report,
        // whose data is gone, closes
        MainActivity restored = ShellSteps.restore((MainActivity) activity);
        // The account list is found again among the restored activity's fragments, and its child
        // fragment manager must be empty.
        Fragment restoredAccounts = restored.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccountListFragment && f.isVisible()).findFirst().get();
        assertTrue(restoredAccounts.getChildFragmentManager().getFragments().isEmpty());
    }
}
