/*
 * Lists the profile's accounts as filter rows, each with a check mark taken from the inherited
 * selected set. reloadData rebuilds and sorts the list, and it decides whether the list starts
 * expanded. When collapsed, getCount and getView show three accounts and then a "show all" row. A
 * click either toggles the account's id in selected or calls expand.
 */
package ru.dalretra.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.dalretra.android.R;
import ru.dalretra.android.fragments.FilterFragment;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;

/**
 * Адаптер для фильтрации счетов
 */
public class FilterAccountsListAdapter extends FilterFragment.FilterAdapter {

    private ArrayList<Account> mAccounts;

    @Override
    public void reloadData() {
        // Archived accounts are offered only while they are selected.
        mAccounts = new ArrayList<>();
        for (Account account : Profile.accounts.values()) {
            if (!account.isArchived() || selected.contains(account.id)) {
                mAccounts.add(account);
            }
        }

        // Four rows or fewer all fit, so such a list counts as expanded.
        if (!expanded) {
            // Once expanded is true, it stays true across reloads.
            expanded = mAccounts.size() <= 4;
        }
        // Selected accounts come first, then the rest by title.
        Collections.sort(mAccounts, new Comparator<Account>() {
            @Override
            public int compare(Account account, Account account2) {
                boolean f1 = selected.contains(account.id);
                boolean f2 = selected.contains(account2.id);
                if (f1 != f2) {
                    return f1 ? -1 : 1;
                }
                // Any exception while comparing titles makes the two accounts equal, leaving their
                // order to the sort.
                try {
                    return account.getTitle().compareToIgnoreCase(account2.getTitle());
                } catch (Exception e) {
                    return 0;
                }
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Returns zero until reloadData has run. For example, seven accounts while collapsed give four
     * rows: positions 0 to 2 are accounts and position 3 is "show all".
     */
    @Override
    public int getCount() {
        // Collapsed: three accounts and a "show all" row.
        return mAccounts == null ? 0 : (expanded || mAccounts.size() <= 4 ? mAccounts.size() : 4);
    }

    @Override
    public Object getItem(int position) {
        return mAccounts.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FilterFragment.FilterViewHolder holder = ViewHolder.getViewHolder(FilterFragment.FilterViewHolder.class, convertView, parent);
        // A collapsed list never shows more than four rows, so only position 3 can reach the "show
        // all" branch.
        if (expanded || position < 3) {
            final Account account = (Account) getItem(position);
            holder.setObject(account);
            holder.titleLabel.setText(account.getTitle());
            holder.titleLabel.setTextColor(ZenUtils.getColor(R.color.black));
            holder.checkBox.setSelected(selected.contains(account.id));
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.invalidate();
            holder.separator.setVisibility(View.GONE);
        } else {
            // A null object marks the "show all" row for the click listener.
            holder.setObject(null);
            holder.titleLabel.setText(R.string.filter_show_all);
            holder.titleLabel.setTextColor(ZenUtils.getColor(R.color.gray));
            holder.checkBox.setVisibility(View.GONE);
            holder.separator.setVisibility(View.VISIBLE);
        }
        // The listener reads holder.object when clicked, so a recycled view acts on the object it
        // was last bound to.
        holder.getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Account account = (Account) holder.object;
                if (account != null) {
                    // Toggles the id in the shared set and redraws only this check box; the order
                    // is not updated until the next reloadData.
                    if (selected.contains(account.id)) {
                        selected.remove(account.id);
                    } else {
                        selected.add(account.id);
                    }
                    holder.checkBox.setSelected(selected.contains(account.id));
                    holder.checkBox.invalidate();
                } else {
                    // The "show all" row hands over to the inherited expand.
                    expand();
                }
            }
        });
        return holder.getView();
    }
}
