/*
 * Click listener that forwards each click, with its View, to _lambda$getView$0 on the
 * AccountAdapter stored in arg$1. The adapter, not a fragment, receives the call.
 */
package ru.dalretra.android.fragments;

import android.view.View;

final class AccountListFragment$AccountAdapter$$Lambda$1 implements View.OnClickListener {
    private final AccountListFragment.AccountAdapter arg$1;

    private AccountListFragment$AccountAdapter$$Lambda$1(AccountListFragment.AccountAdapter accountAdapter) {
        this.arg$1 = accountAdapter;
    }

    public static View.OnClickListener lambdaFactory$(AccountListFragment.AccountAdapter accountAdapter) {
        return new AccountListFragment$AccountAdapter$$Lambda$1(accountAdapter);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$getView$0(view);
    }
}
