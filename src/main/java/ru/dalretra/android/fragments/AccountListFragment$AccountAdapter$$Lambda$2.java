/*
 * Relays every click on a view to the AccountAdapter held in arg$1, calling its _lambda$getView$1
 * with the clicked View. A fresh listener comes from each lambdaFactory$ call.
 */
package ru.dalretra.android.fragments;

import android.view.View;

final class AccountListFragment$AccountAdapter$$Lambda$2 implements View.OnClickListener {
    private final AccountListFragment.AccountAdapter arg$1;

    private AccountListFragment$AccountAdapter$$Lambda$2(AccountListFragment.AccountAdapter accountAdapter) {
        this.arg$1 = accountAdapter;
    }

    public static View.OnClickListener lambdaFactory$(AccountListFragment.AccountAdapter accountAdapter) {
        return new AccountListFragment$AccountAdapter$$Lambda$2(accountAdapter);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$getView$1(view);
    }
}
