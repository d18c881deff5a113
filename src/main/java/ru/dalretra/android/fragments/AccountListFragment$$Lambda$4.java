/*
 * Hands list item clicks to the fragment: onItemClick forwards the AdapterView, the clicked row's
 * View, its position and its row id, unchanged, to _lambda$onCreateView$8 on the fragment in
 * arg$1.
 */
package ru.dalretra.android.fragments;

import android.view.View;
import android.widget.AdapterView;

final class AccountListFragment$$Lambda$4 implements AdapterView.OnItemClickListener {
    private final AccountListFragment arg$1;

    private AccountListFragment$$Lambda$4(AccountListFragment accountListFragment) {
        this.arg$1 = accountListFragment;
    }

    public static AdapterView.OnItemClickListener lambdaFactory$(AccountListFragment accountListFragment) {
        return new AccountListFragment$$Lambda$4(accountListFragment);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        this.arg$1._lambda$onCreateView$8(adapterView, view, position, id);
    }
}
