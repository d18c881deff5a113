/*
 * Stateless Action1 kept as a single shared instance, since it captures nothing. Each value is
 * cast to Throwable and passed to DalreTra.reportException.
 */
package ru.dalretra.android.fragments;

import ru.dalretra.android.DalreTra;

import rx.functions.Action1;

final class AccountListFragment$$Lambda$9 implements Action1 {
    private static final AccountListFragment$$Lambda$9 instance = new AccountListFragment$$Lambda$9();

    private AccountListFragment$$Lambda$9() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object object) {
        DalreTra.reportException((Throwable) object);
    }
}
