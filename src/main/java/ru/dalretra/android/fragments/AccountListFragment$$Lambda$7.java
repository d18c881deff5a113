/*
 * Click listener that relays the clicked View to _lambda$onCreateView$11 on the
 * AccountListFragment stored in arg$1. Each lambdaFactory$ call yields its own instance.
 */
package ru.dalretra.android.fragments;

import android.view.View;

final class AccountListFragment$$Lambda$7 implements View.OnClickListener {
    private final AccountListFragment arg$1;

    private AccountListFragment$$Lambda$7(AccountListFragment accountListFragment) {
        this.arg$1 = accountListFragment;
    }

    public static View.OnClickListener lambdaFactory$(AccountListFragment accountListFragment) {
        return new AccountListFragment$$Lambda$7(accountListFragment);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$onCreateView$11(view);
    }
}
