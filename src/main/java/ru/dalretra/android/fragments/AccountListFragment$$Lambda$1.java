/*
 * Forwards the adapter's OnStartActivityListener callback to the fragment: onStart passes its
 * class and bundle, unchanged and in the same order, to _lambda$onCreate$0 on the
 * AccountListFragment held in arg$1.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;

final class AccountListFragment$$Lambda$1 implements AccountListFragment.AccountAdapter.OnStartActivityListener {
    private final AccountListFragment arg$1;

    private AccountListFragment$$Lambda$1(AccountListFragment accountListFragment) {
        this.arg$1 = accountListFragment;
    }

    /**
     * Each call builds a new listener bound to the given fragment.
     */
    public static AccountListFragment.AccountAdapter.OnStartActivityListener lambdaFactory$(AccountListFragment accountListFragment) {
        return new AccountListFragment$$Lambda$1(accountListFragment);
    }

    @Override
    public void onStart(Class cls, Bundle bundle) {
        this.arg$1._lambda$onCreate$0(cls, bundle);
    }
}
