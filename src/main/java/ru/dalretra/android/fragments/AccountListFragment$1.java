/*
 * Listens for the end of a SupportAnimator animation. It then hides the captured View and removes
 * the captured AccountReportFragment through the outer fragment's child fragment manager.
 */
package ru.dalretra.android.fragments;

import android.support.v4.app.FragmentTransaction;
import android.view.View;

import io.codetail.animation.SupportAnimator;

class AccountListFragment$1 implements SupportAnimator.AnimatorListener {
    final AccountReportFragment fragment;
    final View view;

    AccountListFragment$1(AccountListFragment outer, View view, AccountReportFragment fragment) {
        this.outer = outer;
        this.view = view;
        this.fragment = fragment;
    }

    public void onAnimationStart() {
    }

    public void onAnimationEnd() {
        view.setVisibility(View.GONE);
        FragmentTransaction ft = outer.getChildFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commit();
    }

    public void onAnimationCancel() {
        // A cancelled animation runs the same cleanup, so the view is hidden and the fragment
        // removed whether or not the animation finishes.
        onAnimationEnd();
    }

    public void onAnimationRepeat() {
    }

    final AccountListFragment outer;
}
