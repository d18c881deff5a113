/*
 * Click listener bound to one AccountListFragment: every click passes the clicked View on to that
 * fragment's _lambda$onCreateView$10. lambdaFactory$ creates a separate instance each time.
 */
package ru.dalretra.android.fragments;

import android.view.View;

final class AccountListFragment$$Lambda$6 implements View.OnClickListener {
    private final AccountListFragment arg$1;

    private AccountListFragment$$Lambda$6(AccountListFragment accountListFragment) {
        this.arg$1 = accountListFragment;
    }

    public static View.OnClickListener lambdaFactory$(AccountListFragment accountListFragment) {
        return new AccountListFragment$$Lambda$6(accountListFragment);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$onCreateView$10(view);
    }
}
