/*
 * Bridges a Processor of Boolean values to _lambda$null$1 on the fragment. It supplies five values
 * captured at creation: a View, an AccountReportFragment, a SupportAnimator, an int array and a
 * float.
 */
package ru.dalretra.android.fragments;

import android.view.View;

import io.codetail.animation.SupportAnimator;

import ru.dalretra.android.support.Processor;

final class AccountListFragment$$Lambda$14 implements Processor {
    private final AccountListFragment arg$1;
    private final View arg$2;
    private final AccountReportFragment arg$3;
    private final SupportAnimator arg$4;
    private final int[] arg$5;
    private final float arg$6;

    private AccountListFragment$$Lambda$14(AccountListFragment accountListFragment, View view, AccountReportFragment accountReportFragment, SupportAnimator supportAnimator, int[] array, float number) {
        this.arg$1 = accountListFragment;
        this.arg$2 = view;
        this.arg$3 = accountReportFragment;
        this.arg$4 = supportAnimator;
        this.arg$5 = array;
        // The float is copied into the field. The view, fragment, animator and array are shared
        // references, so later changes to those objects are visible when onNext runs.
        this.arg$6 = number;
    }

    public static Processor lambdaFactory$(AccountListFragment accountListFragment, View view, AccountReportFragment accountReportFragment, SupportAnimator supportAnimator, int[] array, float number) {
        return new AccountListFragment$$Lambda$14(accountListFragment, view, accountReportFragment, supportAnimator, array, number);
    }

    @Override
    public void onNext(Object object) {
        // Each received value is cast to Boolean and passed last, after the captured values.
        this.arg$1._lambda$null$1(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, (Boolean) object);
    }
}
