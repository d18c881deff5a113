/*
 * Routes action-button clicks from the adapter to the fragment: onClick passes the clicked View,
 * its Item and the Report straight to _lambda$onCreate$5 on the fragment held in arg$1.
 */
package ru.dalretra.android.fragments;

import android.view.View;

final class AccountListFragment$$Lambda$2 implements AccountListFragment.AccountAdapter.OnActionButtonClickListener {
    private final AccountListFragment arg$1;

    private AccountListFragment$$Lambda$2(AccountListFragment accountListFragment) {
        this.arg$1 = accountListFragment;
    }

    public static AccountListFragment.AccountAdapter.OnActionButtonClickListener lambdaFactory$(AccountListFragment accountListFragment) {
        // A new listener is created per call, tied to the fragment passed in.
        return new AccountListFragment$$Lambda$2(accountListFragment);
    }

    @Override
    public void onClick(View view, AccountListFragment.AccountAdapter.Item item, AccountReportFragment.Report report) {
        this.arg$1._lambda$onCreate$5(view, item, report);
    }
}
