/*
 * Lists merchants whose user column is set, sorted by title without regard to case. The adapter
 * lives from onCreate to onDestroy, so its data outlives each view; the ListView is attached in
 * onCreateView and detached in onDestroyView. Data loads in the background at creation and reloads
 * when the event bus delivers an event carrying Merchant.EVENT_CODE. Tapping a row opens
 * EditActivity for that merchant, and the plus menu item opens it for a new one. The plus item is
 * visible only while paid functions are enabled, which onResume settles through
 * SubscriptionFragment.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.holders.ListItemViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.ObjectTable;

public class MerchantListFragment extends ZenFragment {

    protected PayeeAdapter mAdapter;
    protected ListView mList;
    protected MenuItem mPlusItem;

    /**
     * The onEventMainThread name makes the event bus deliver here on the main thread. The null
     * check guards against an event arriving before the adapter exists.
     */
    public void onEventMainThread(DalreTra.Event event) {
        // Событие на перезагрузку данных
        if (event.code == Merchant.EVENT_CODE && mAdapter != null) {
            mAdapter.reloadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.screen_merchantList));

        try {
            // Registration pairs with the unregister in onDestroy. An EventBusException is
            // swallowed, so a failed registration only means no automatic reloads.
            DalreTra.getEventBus().register(this);
        } catch (EventBusException e) {
        }

        mAdapter = new PayeeAdapter();
        // The list shows as empty until this load finishes, because getCount returns 0 while the
        // data is null.
        mAdapter.reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        mList = (ListView) view.findViewById(R.id.list_view);
        // A zero height and a null drawable together remove the row separators.
        mList.setDividerHeight(0);
        mList.setDivider(null);
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(new ListView.OnItemClickListener() {
            // The adapter's getItem returns the Merchant at this position, which is passed to the
            // editor. The result comes back to the activity under EditActivity.REQUEST_CODE.
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Открыть редактор этого мерчанта
                getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(),
                        (Merchant) parent.getAdapter().getItem(position), Merchant.class), EditActivity.REQUEST_CODE);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view, so the old ListView is unlinked from it and from the
        // click listener before the field is cleared.
        mList.setAdapter(null);
        mList.setOnItemClickListener(null);
        mList = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DalreTra.getEventBus().unregister(this);
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);
        // Inflating only into an empty menu keeps repeated calls from adding a second plus item.
        if (menu.size() == 0) {
            inflater.inflate(R.menu.plus, menu);
        }
        mPlusItem = menu.findItem(R.id.plus_item);
        // mPaidFunctionsEnabled may already have been set by onResume before the menu existed;
        // this applies it now.
        mPlusItem.setVisible(mPaidFunctionsEnabled);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Cleared so setPaidFunctionsEnabled does not touch an item from a destroyed menu.
        mPlusItem = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.plus_item) {
            // Создание нового мерчанта
            getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(), null, Merchant.class), EditActivity.REQUEST_CODE);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Static, so it holds no reference to the fragment. mMerchants stays null before the first
     * load and after a failed load; getCount then returns 0.
     */
    public static class PayeeAdapter extends BaseAdapter {

        private ArrayList<Merchant> mMerchants;

        @Override
        public int getCount() {
            return mMerchants != null ? mMerchants.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Assumes the data has loaded; positions come from the list view and are below
            // getCount.
            return mMerchants.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getViewHolder reuses convertView when possible, using the layout from
            // ItemViewHolder. The row text is the merchant's toString.
            final ItemViewHolder holder = ViewHolder.getViewHolder(ItemViewHolder.class, convertView, parent);
            holder.textLabel.setText(mMerchants.get(position).toString());

            return holder.view;
        }

        /**
         * Queries and sorts on a background thread, then swaps the list and notifies on the main
         * thread, so the adapter's data only changes on the UI thread. Any exception, from the
         * query or from the sort, replaces the list with null, and the list then shows as empty.
         */
        public void reloadData() {
            // Перезагрузка данных в фоновом режиме
            DalreTra.runInBackground(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Merchant> merchants;
                    try {
                        merchants = ObjectTable.search(Merchant.class,
                                "user IS NOT NULL", null);

                        Collections.sort(merchants, new Comparator<Merchant>() {
                            @Override
                            public int compare(Merchant m1, Merchant m2) {
                                // Titles are lowercased with the default locale before comparing.
                                // Example: "beta" and "Alpha" become "beta" and "alpha", so Alpha
                                // sorts first.
                                return m1.title.toLowerCase().compareTo(m2.title.toLowerCase());
                            }
                        });
                    } catch (Exception ex) {
                        merchants = null;
                    }

                    // A final copy is needed so the main-thread Runnable can capture the result.
                    final ArrayList<Merchant> fMerchants = merchants;

                    DalreTra.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mMerchants = fMerchants;
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        public static class ItemViewHolder extends ListItemViewHolder {

            @Override
            protected int getLayout() {
                return R.layout.merchant_list_item;
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Мерчанты";
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new SubscriptionFragment is created on every resume. If a purchase is needed, paid
        // functions are disabled without animation; a completed purchase enables them with
        // animation.
        SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
        subscriptionFragment.showInFragmentIfNeeded(this, false, false, new SubscriptionFragment.OnSubscriptionPurchaseListener() {
            @Override
            public void onSubscriptionPurchaseNeed(boolean needPurchase) {
                setPaidFunctionsEnabled(!needPurchase, false);
            }

            @Override
            public void onSubscriptionPurchaseComplete(Long paidTill) {
                setPaidFunctionsEnabled(true, true);
            }
        });
    }

    @Override
    public void setPaidFunctionsEnabled(boolean enabled, boolean animated) {
        // The flag is stored so a menu created later applies it in onCreateToolbarOptionsMenu. An
        // existing plus item is updated at once.
        mPaidFunctionsEnabled = enabled;
        if (mPlusItem != null) {
            mPlusItem.setVisible(enabled);
        }
    }
}
