/*
 * Defers a call to _lambda$null$3 as a Runnable. It captures the fragment, an
 * AccountReportFragment and an int array when created, and passes the last two when run.
 */
package ru.dalretra.android.fragments;


final class AccountListFragment$$Lambda$11 implements Runnable {
    private final AccountListFragment arg$1;
    private final AccountReportFragment arg$2;
    private final int[] arg$3;

    private AccountListFragment$$Lambda$11(AccountListFragment accountListFragment, AccountReportFragment accountReportFragment, int[] array) {
        this.arg$1 = accountListFragment;
        this.arg$2 = accountReportFragment;
        // The array reference is kept, not copied, so changes made to it before run are seen by
        // the call.
        this.arg$3 = array;
    }

    public static Runnable lambdaFactory$(AccountListFragment accountListFragment, AccountReportFragment accountReportFragment, int[] array) {
        return new AccountListFragment$$Lambda$11(accountListFragment, accountReportFragment, array);
    }

    @Override
    public void run() {
        this.arg$1._lambda$null$3(this.arg$2, this.arg$3);
    }
}
