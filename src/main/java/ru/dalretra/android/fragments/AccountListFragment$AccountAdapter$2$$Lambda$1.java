/*
 * Comparator over AccountListFragment.AccountAdapter.Item values whose ordering comes from the
 * static _lambda$run$0. It holds no state, so one shared instance serves every lambdaFactory$
 * call.
 */
package ru.dalretra.android.fragments;

import java.util.Comparator;

final class AccountListFragment$AccountAdapter$2$$Lambda$1 implements Comparator {
    private static final AccountListFragment$AccountAdapter$2$$Lambda$1 instance = new AccountListFragment$AccountAdapter$2$$Lambda$1();

    private AccountListFragment$AccountAdapter$2$$Lambda$1() {
    }

    public static Comparator lambdaFactory$() {
        return instance;
    }

    @Override
    public int compare(Object first, Object second) {
        // An argument that is not an Item throws ClassCastException.
        return AccountListFragment$AccountAdapter$2._lambda$run$0((AccountListFragment.AccountAdapter.Item) first, (AccountListFragment.AccountAdapter.Item) second);
    }
}
