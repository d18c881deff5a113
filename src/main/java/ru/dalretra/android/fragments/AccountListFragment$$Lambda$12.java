/*
 * Turns Boolean values from a Processor into calls on the fragment: onNext passes the captured
 * AccountReportFragment and the value to _lambda$null$4.
 */
package ru.dalretra.android.fragments;

import ru.dalretra.android.support.Processor;

final class AccountListFragment$$Lambda$12 implements Processor {
    private final AccountListFragment arg$1;
    private final AccountReportFragment arg$2;

    private AccountListFragment$$Lambda$12(AccountListFragment accountListFragment, AccountReportFragment accountReportFragment) {
        this.arg$1 = accountListFragment;
        this.arg$2 = accountReportFragment;
    }

    public static Processor lambdaFactory$(AccountListFragment accountListFragment, AccountReportFragment accountReportFragment) {
        return new AccountListFragment$$Lambda$12(accountListFragment, accountReportFragment);
    }

    @Override
    public void onNext(Object object) {
        // The cast throws ClassCastException for a non-Boolean value, and a null value reaches the
        // method as null.
        this.arg$1._lambda$null$4(this.arg$2, (Boolean) object);
    }
}
