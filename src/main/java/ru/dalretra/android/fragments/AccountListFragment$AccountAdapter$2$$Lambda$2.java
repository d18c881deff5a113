/*
 * Shared stateless Comparator for AccountReportFragment.CurrencyItem values. Each compare casts
 * both arguments and returns the result of _lambda$run$1 unchanged, so the sign of that result
 * sets the order.
 */
package ru.dalretra.android.fragments;

import java.util.Comparator;

final class AccountListFragment$AccountAdapter$2$$Lambda$2 implements Comparator {
    private static final AccountListFragment$AccountAdapter$2$$Lambda$2 instance = new AccountListFragment$AccountAdapter$2$$Lambda$2();

    private AccountListFragment$AccountAdapter$2$$Lambda$2() {
    }

    public static Comparator lambdaFactory$() {
        return instance;
    }

    @Override
    public int compare(Object first, Object second) {
        return AccountListFragment$AccountAdapter$2._lambda$run$1((AccountReportFragment.CurrencyItem) first, (AccountReportFragment.CurrencyItem) second);
    }
}
