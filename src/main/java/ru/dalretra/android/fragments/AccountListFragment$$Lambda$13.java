/*
 * Runnable that, when run, calls _lambda$null$2 on the captured fragment with a View, an int array
 * and an AccountReportFragment. All three are fixed at creation and passed in the order they were
 * given.
 */
package ru.dalretra.android.fragments;

import android.view.View;

final class AccountListFragment$$Lambda$13 implements Runnable {
    private final AccountListFragment arg$1;
    private final View arg$2;
    private final int[] arg$3;
    private final AccountReportFragment arg$4;

    private AccountListFragment$$Lambda$13(AccountListFragment accountListFragment, View view, int[] array, AccountReportFragment accountReportFragment) {
        this.arg$1 = accountListFragment;
        this.arg$2 = view;
        this.arg$3 = array;
        this.arg$4 = accountReportFragment;
    }

    public static Runnable lambdaFactory$(AccountListFragment accountListFragment, View view, int[] array, AccountReportFragment accountReportFragment) {
        return new AccountListFragment$$Lambda$13(accountListFragment, view, array, accountReportFragment);
    }

    @Override
    public void run() {
        // Because the array is held by reference, its contents are read when run is called, not
        // when the instance was created.
        this.arg$1._lambda$null$2(this.arg$2, this.arg$3, this.arg$4);
    }
}
