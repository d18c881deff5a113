/*
 * Rx Action1 that pairs a connection id fixed at creation with each sync event it receives,
 * calling the holder's _lambda$new$2. Instances come only from lambdaFactory$.
 */
package ru.dalretra.android.fragments;

import ru.dalretra.android.fragments.AccountListFragment.AccountAdapter;
import ru.dalretra.android.zenplugin.ZenPlugin;

import rx.functions.Action1;

final class ConnectionItemSyncEventAction implements Action1 {
    private final AccountAdapter.ConnectionItemViewHolder holder;
    private final String connectionId;

    private ConnectionItemSyncEventAction(AccountAdapter.ConnectionItemViewHolder holder, String connectionId) {
        this.holder = holder;
        this.connectionId = connectionId;
    }

    public static Action1 lambdaFactory$(AccountAdapter.ConnectionItemViewHolder holder, String connectionId) {
        return new ConnectionItemSyncEventAction(holder, connectionId);
    }

    @Override
    public void call(Object syncEvent) {
        // The untyped argument is cast to ZenPlugin.SyncEvent, so any other object makes this
        // throw ClassCastException.
        holder._lambda$new$2(connectionId, (ZenPlugin.SyncEvent) syncEvent);
    }
}
