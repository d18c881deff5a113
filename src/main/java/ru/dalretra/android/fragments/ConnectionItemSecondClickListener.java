/*
 * Click listener for a connection item view holder that passes each click view to the holder's
 * _lambda$new$1. Instances are built only through lambdaFactory$, because the constructor is
 * private.
 */
package ru.dalretra.android.fragments;

import android.view.View;

import ru.dalretra.android.fragments.AccountListFragment.AccountAdapter;

final class ConnectionItemSecondClickListener implements View.OnClickListener {
    private final AccountAdapter.ConnectionItemViewHolder holder;

    private ConnectionItemSecondClickListener(AccountAdapter.ConnectionItemViewHolder holder) {
        this.holder = holder;
    }

    public static View.OnClickListener lambdaFactory$(AccountAdapter.ConnectionItemViewHolder holder) {
        return new ConnectionItemSecondClickListener(holder);
    }

    @Override
    public void onClick(View view) {
        holder._lambda$new$1(view);
    }
}
