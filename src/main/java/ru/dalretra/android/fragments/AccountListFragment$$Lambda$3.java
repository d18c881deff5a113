/*
 * View.OnClickListener that sends every click, with the clicked View, to _lambda$onCreateView$6 on
 * the captured AccountListFragment. A new instance is made for each lambdaFactory$ call.
 */
package ru.dalretra.android.fragments;

import android.view.View;

final class AccountListFragment$$Lambda$3 implements View.OnClickListener {
    private final AccountListFragment arg$1;

    private AccountListFragment$$Lambda$3(AccountListFragment accountListFragment) {
        this.arg$1 = accountListFragment;
    }

    public static View.OnClickListener lambdaFactory$(AccountListFragment accountListFragment) {
        return new AccountListFragment$$Lambda$3(accountListFragment);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$onCreateView$6(view);
    }
}
