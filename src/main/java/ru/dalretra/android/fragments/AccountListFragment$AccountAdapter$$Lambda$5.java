/*
 * Callable that, when invoked, returns whatever _lambda$reloadConnections$4 on the captured
 * AccountAdapter returns. Any exception that method throws passes through unchanged, since call
 * declares throws Exception.
 */
package ru.dalretra.android.fragments;

import java.util.concurrent.Callable;

final class AccountListFragment$AccountAdapter$$Lambda$5 implements Callable {
    private final AccountListFragment.AccountAdapter arg$1;

    private AccountListFragment$AccountAdapter$$Lambda$5(AccountListFragment.AccountAdapter accountAdapter) {
        this.arg$1 = accountAdapter;
    }

    public static Callable lambdaFactory$(AccountListFragment.AccountAdapter accountAdapter) {
        return new AccountListFragment$AccountAdapter$$Lambda$5(accountAdapter);
    }

    @Override
    public Object call() throws Exception {
        return this.arg$1._lambda$reloadConnections$4();
    }
}
