/*
 * Asks what to do with one incoming account: create it as a new account, link it to an existing
 * one, or skip it, and reports the answer to a listener set with setListener. setAccount must be
 * called before the view is created, since the header and the add action read the copy it keeps.
 * Each action reports at most once and then clears mListener, so a later tap cannot send a second
 * answer.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.dalretra.android.R;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.holders.PopupListItemViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.widget.TextView;

public class PluginAccountsDialogFragment extends ZenFragment {
    private OnDialogResponseListener mListener;
    /**
     * A separate Account built in setAccount; the add action assigns the id on this object, not on
     * the caller's.
     */
    private Account mAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.plugin_add_account_popup, container, false);
        TextView infoText = (TextView) layout.findViewById(R.id.information);
        TextView addButton = (TextView) layout.findViewById(R.id.add_new);
        TextView linkButton = (TextView) layout.findViewById(R.id.link_to);
        TextView skipButton = (TextView) layout.findViewById(R.id.skip);

        addButton.setOnClickListener(view -> {
            // A fresh random id and the inserted flag make the copy a new account for the edit
            // screen.
            mAccount.id = UUID.randomUUID().toString();
            mAccount.setInserted();
            EditAccountFragment.EditEvent event = new EditAccountFragment.EditEvent();
            event.skipBalanceTransaction = true;
            event.object = mAccount;
            // The edit screen hands the object back through the delegate without writing it to the
            // database or creating a balance transaction.
            event.saveInDb = false;
            event.delegate = new EditFragment.OnObjectChangedListener<Account>() {
                @Override
                public void onObjectSaved(final Account object) {
                    // The answer and the dismissal are queued with addOnStartListener rather than
                    // run inside the delegate callback.
                    PluginAccountsDialogFragment.this.addOnStartListener(() -> {
                        if (mListener != null) {
                            mListener.onAddAccount(object);
                            mListener = null;
                        }
                        // If dismissing throws, the error is only printed; the listener has
                        // already been told.
                        try {
                            dismissAllowingStateLoss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void onObjectDeleted(Account object) {

                }
            };
            getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(), event), EditActivity.REQUEST_CODE);
        });

        final List<Account> linkAccounts = new ArrayList<>();
        for (Account account : Profile.getAccounts().values()) {
            if (account.hasType("cash") ||
                    account.hasType("debt") ||
                    account.hasType("emoney")) {
                // наличные, долги и электронные деньги для привязки не предлагаем
                continue;
            }
            linkAccounts.add(account);
        }
        // With nothing to link to, the link button is removed from the layout.
        linkButton.setVisibility(linkAccounts.size() > 0 ? View.VISIBLE : View.GONE);
        linkButton.setOnClickListener(view -> {
            final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
            View popupView = ZenUtils.inflateLayout(R.layout.popup);
            ((TextView) popupView.findViewById(R.id.title_label)).setText(R.string.smsParsing_selectAccount);
            ListView listView = (ListView) popupView.findViewById(R.id.list_view);
            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return linkAccounts.size();
                }

                // The click handler indexes linkAccounts by position, so item objects and ids are
                // not needed.
                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    PopupListItemViewHolder holder = ViewHolder.getViewHolder(PopupListItemViewHolder.class, convertView, parent);
                    holder.textLabel.setText(linkAccounts.get(position).title);
                    return holder.view;
                }
            });
            listView.setOnItemClickListener((parent, view1, position, id) -> {
                final Account acc = linkAccounts.get(position);
                // The list popup closes first, then the listener gets the chosen account and this
                // fragment is dismissed.
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onLinkAccount(acc);
                    mListener = null;
                }
                dismissAllowingStateLoss();
            });
            dialog.setView(popupView);
            dialog.setCancelable(true);
            dialog.show();
        });

        skipButton.setOnClickListener(view -> {
            if (mListener != null) {
                // Skipping reports no account and simply closes the fragment.
                mListener.onSkipAccount();
                mListener = null;
            }
            dismiss();
        });

        if (mAccount != null) {
            String currency = "";
            // The symbol is added with a leading space only when the instrument id resolves in
            // Profile; otherwise the suffix stays empty.
            if (mAccount.instrument != null && Profile.getInstrument(mAccount.instrument) != null) {
                currency = " " + Profile.getInstrument(mAccount.instrument).getSymbol();
            }
            // Format arguments in order: title, sync id, balance formatted by ZenUtils, then the
            // currency suffix.
            infoText.setText(getContext().getString(R.string.addAccountPopup_linkOrCreateHeader,
                    mAccount.title,
                    mAccount.syncID.toString(),
                    ZenUtils.getFormattedSum(mAccount.balance, null, true),
                    currency));
        }

        return layout;
    }

    public void setListener(OnDialogResponseListener listener) {
        mListener = listener;
    }

    public void setAccount(Account account) {
        // After merge, id, changed, balance and startBalance are copied one by one onto the new
        // object.
        mAccount = new Account();
        mAccount.merge(account);
        mAccount.id = account.id;
        mAccount.changed = account.changed;
        mAccount.balance = account.balance;
        mAccount.startBalance = account.startBalance;
    }

    public interface OnDialogResponseListener {
        void onLinkAccount(Account account);

        void onAddAccount(Account account);

        void onSkipAccount();
    }
}
