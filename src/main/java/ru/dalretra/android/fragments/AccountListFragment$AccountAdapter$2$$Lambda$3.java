/*
 * Runnable that carries four values from a run of AccountListFragment$AccountAdapter$2 to its
 * _lambda$run$2: a Data array, a List, a Report and a LinkedList, all captured at creation.
 */
package ru.dalretra.android.fragments;

import java.util.LinkedList;
import java.util.List;

final class AccountListFragment$AccountAdapter$2$$Lambda$3 implements Runnable {
    private final AccountListFragment$AccountAdapter$2 arg$1;
    private final AccountListFragment.AccountAdapter.Data[] arg$2;
    private final List arg$3;
    private final AccountReportFragment.Report arg$4;
    private final LinkedList arg$5;

    private AccountListFragment$AccountAdapter$2$$Lambda$3(AccountListFragment$AccountAdapter$2 outer, AccountListFragment.AccountAdapter.Data[] data, List list, AccountReportFragment.Report report, LinkedList linkedList) {
        this.arg$1 = outer;
        this.arg$2 = data;
        this.arg$3 = list;
        this.arg$4 = report;
        // Only references are stored, so additions to the lists or writes to the array made after
        // creation but before run are what _lambda$run$2 sees.
        this.arg$5 = linkedList;
    }

    public static Runnable lambdaFactory$(AccountListFragment$AccountAdapter$2 outer, AccountListFragment.AccountAdapter.Data[] data, List list, AccountReportFragment.Report report, LinkedList linkedList) {
        return new AccountListFragment$AccountAdapter$2$$Lambda$3(outer, data, list, report, linkedList);
    }

    @Override
    public void run() {
        // Arguments go out in the order they were captured.
        this.arg$1._lambda$run$2(this.arg$2, this.arg$3, this.arg$4, this.arg$5);
    }
}
