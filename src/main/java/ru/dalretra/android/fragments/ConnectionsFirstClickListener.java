/*
 * Click listener for a connections view holder that forwards each click view to
 * _lambda$initView$0. Its private constructor leaves lambdaFactory$ as the only way to create one.
 */
package ru.dalretra.android.fragments;

import android.view.View;

import ru.dalretra.android.fragments.AccountListFragment.AccountAdapter;

final class ConnectionsFirstClickListener implements View.OnClickListener {
    private final AccountAdapter.ConnectionsViewHolder holder;

    private ConnectionsFirstClickListener(AccountAdapter.ConnectionsViewHolder holder) {
        this.holder = holder;
    }

    public static View.OnClickListener lambdaFactory$(AccountAdapter.ConnectionsViewHolder holder) {
        return new ConnectionsFirstClickListener(holder);
    }

    @Override
    public void onClick(View view) {
        holder._lambda$initView$0(view);
    }
}
