/*
 * RxJava Action1 that casts each received value to List and passes it to
 * _lambda$updateConnections$12 on the captured fragment. A non-List value throws
 * ClassCastException at the cast.
 */
package ru.dalretra.android.fragments;

import java.util.List;

import rx.functions.Action1;

final class AccountListFragment$$Lambda$8 implements Action1 {
    private final AccountListFragment arg$1;

    private AccountListFragment$$Lambda$8(AccountListFragment accountListFragment) {
        this.arg$1 = accountListFragment;
    }

    public static Action1 lambdaFactory$(AccountListFragment accountListFragment) {
        return new AccountListFragment$$Lambda$8(accountListFragment);
    }

    @Override
    public void call(Object object) {
        this.arg$1._lambda$updateConnections$12((List) object);
    }
}
