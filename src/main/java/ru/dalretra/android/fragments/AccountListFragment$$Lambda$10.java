/*
 * Wraps one adapter Item as a Processor: onNext casts each value to TimelineFragment and hands it,
 * with that Item, to the static _lambda$null$7 on AccountListFragment.
 */
package ru.dalretra.android.fragments;

import ru.dalretra.android.support.Processor;

final class AccountListFragment$$Lambda$10 implements Processor {
    private final AccountListFragment.AccountAdapter.Item arg$1;

    private AccountListFragment$$Lambda$10(AccountListFragment.AccountAdapter.Item item) {
        this.arg$1 = item;
    }

    public static Processor lambdaFactory$(AccountListFragment.AccountAdapter.Item item) {
        return new AccountListFragment$$Lambda$10(item);
    }

    @Override
    public void onNext(Object object) {
        // A value of another type throws ClassCastException here, while null passes the cast.
        AccountListFragment._lambda$null$7(this.arg$1, (TimelineFragment) object);
    }
}
