/*
 * Click listener bound to one adapter Item as well as the adapter. A click passes that Item and
 * the clicked View to _lambda$getView$3.
 */
package ru.dalretra.android.fragments;

import android.view.View;

final class AccountListFragment$AccountAdapter$$Lambda$4 implements View.OnClickListener {
    private final AccountListFragment.AccountAdapter arg$1;
    private final AccountListFragment.AccountAdapter.Item arg$2;

    private AccountListFragment$AccountAdapter$$Lambda$4(AccountListFragment.AccountAdapter accountAdapter, AccountListFragment.AccountAdapter.Item item) {
        this.arg$1 = accountAdapter;
        this.arg$2 = item;
    }

    public static View.OnClickListener lambdaFactory$(AccountListFragment.AccountAdapter accountAdapter, AccountListFragment.AccountAdapter.Item item) {
        return new AccountListFragment$AccountAdapter$$Lambda$4(accountAdapter, item);
    }

    @Override
    public void onClick(View view) {
        // The Item comes first in the call, before the View, so the captured value leads the
        // argument list.
        this.arg$1._lambda$getView$3(this.arg$2, view);
    }
}
