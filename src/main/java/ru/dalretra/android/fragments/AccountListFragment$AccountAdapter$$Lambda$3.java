/*
 * View.OnClickListener tied to one AccountAdapter. Each click passes the clicked View to that
 * adapter's _lambda$getView$2, and lambdaFactory$ builds a new instance per call.
 */
package ru.dalretra.android.fragments;

import android.view.View;

final class AccountListFragment$AccountAdapter$$Lambda$3 implements View.OnClickListener {
    private final AccountListFragment.AccountAdapter arg$1;

    private AccountListFragment$AccountAdapter$$Lambda$3(AccountListFragment.AccountAdapter accountAdapter) {
        this.arg$1 = accountAdapter;
    }

    public static View.OnClickListener lambdaFactory$(AccountListFragment.AccountAdapter accountAdapter) {
        return new AccountListFragment$AccountAdapter$$Lambda$3(accountAdapter);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$getView$2(view);
    }
}
