/*
 * View.OnClickListener that forwards each click and its View to _lambda$onCreateView$9 on the
 * AccountListFragment given to lambdaFactory$. That factory returns a new instance on every call.
 */
package ru.dalretra.android.fragments;

import android.view.View;

final class AccountListFragment$$Lambda$5 implements View.OnClickListener {
    private final AccountListFragment arg$1;

    private AccountListFragment$$Lambda$5(AccountListFragment accountListFragment) {
        this.arg$1 = accountListFragment;
    }

    public static View.OnClickListener lambdaFactory$(AccountListFragment accountListFragment) {
        return new AccountListFragment$$Lambda$5(accountListFragment);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$onCreateView$9(view);
    }
}
