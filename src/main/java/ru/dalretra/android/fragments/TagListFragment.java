/*
 * Lists every tag in Profile.tags, sorted by title, and opens EditActivity with
 * EditActivity.REQUEST_CODE, either for the tapped tag or with no tag (from the plus menu item) to
 * create one. The adapter is built and filled in onCreate and outlives the list view, which only
 * attaches to it in onCreateView. The fragment joins the event bus in onCreate and leaves it in
 * onDestroy, so tag events reload the adapter in between. The plus item is visible only while paid
 * functions are enabled. onResume lets SubscriptionFragment set that flag, and the flag is applied
 * both when the menu is built and whenever it changes.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.holders.ListItemViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Tag;

public class TagListFragment extends ZenFragment {
    protected ListView mList;
    /**
     * Created in onCreate and kept when the view is destroyed, so a recreated ListView reattaches
     * to the same loaded data.
     */
    protected TagAdapter mAdapter;
    /**
     * Non-null only while the toolbar menu exists; setPaidFunctionsEnabled checks it before
     * touching the item.
     */
    protected MenuItem mPlusItem;

    /**
     * Only Tag.EVENT_CODE triggers a reload. mAdapter is null until onCreate, so events that
     * arrive earlier are dropped.
     */
    public void onEventMainThread(DalreTra.Event event) {
        if (event.code != Tag.EVENT_CODE || mAdapter == null)
            return;

        mAdapter.reloadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.screen_tagList));

        // Подписываемся на обновления данных
        try {
            // If the bus rejects the registration with EventBusException, the error is ignored and
            // setup continues, and the list then gets no automatic reloads.
            DalreTra.getEventBus().register(this);
        } catch (EventBusException ex) {
        }

        mAdapter = new TagAdapter();
        // Loads data right away, so the list already has rows when onCreateView attaches the
        // adapter.
        mAdapter.reloadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no events reach the fragment after it is
        // destroyed.
        DalreTra.getEventBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.list_fragment, container, false);

        mList = (ListView) view.findViewById(R.id.list_view);
        // Both calls remove the ListView's own dividers; instead, each row shows its own separator
        // view, chosen in TagAdapter.getView.
        mList.setDividerHeight(0);
        mList.setDivider(null);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tag item = (Tag) parent.getAdapter().getItem(position);
                // Editing and creating both use EditActivity.REQUEST_CODE.
                getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(), item, Tag.class), EditActivity.REQUEST_CODE);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the view-side references are dropped; mAdapter stays for the next onCreateView.
        mList.setOnItemClickListener(null);
        mList = null;
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);

        // The plus menu is inflated only into an empty menu, so repeated menu creation does not
        // add a second copy.
        if (menu.size() == 0)
            inflater.inflate(R.menu.plus, menu);

        mPlusItem = menu.findItem(R.id.plus_item);
        // Applies the flag that setPaidFunctionsEnabled may have stored before the menu existed.
        mPlusItem.setVisible(mPaidFunctionsEnabled);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        mPlusItem = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.plus_item:
                // A null tag makes EditActivity create a new Tag instead of editing one.
                getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(), null, Tag.class), EditActivity.REQUEST_CODE);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public String getScreenName() {
        return "Категории";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Выводим приглашение купить подписку, если необходимо
        new SubscriptionFragment().showInFragmentIfNeeded(this, false, false, new SubscriptionFragment.OnSubscriptionPurchaseListener() {
            @Override
            public void onSubscriptionPurchaseNeed(boolean show) {
                // show is true when a purchase is needed, so paid functions are turned off in that
                // case and on otherwise.
                setPaidFunctionsEnabled(!show, false);
            }

            @Override
            public void onSubscriptionPurchaseComplete(Long paidTill) {
                setPaidFunctionsEnabled(true, true);
            }
        });
    }

    @Override
    public void setPaidFunctionsEnabled(boolean enabled, boolean animated) {
        mPaidFunctionsEnabled = enabled;
        if (mPlusItem != null)
            mPlusItem.setVisible(enabled);
    }

    /**
     * Adapter over a title-sorted snapshot of Profile.tags. mTags is null until the first
     * reloadData, and getCount reports 0 in that case.
     */
    private static class TagAdapter extends BaseAdapter {
        private ArrayList<Tag> mTags;

        @Override
        public int getCount() {
            return mTags == null ? 0 : mTags.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return mTags.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Top-level tags (parent null) use type 0 and child tags use type 1. A row view given
            // the child margin in getView is therefore only recycled for another child, since that
            // margin is never reset.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mTags.get(position).parent == null ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemViewHolder holder = ViewHolder.getViewHolder(ListItemViewHolder.class, convertView, parent);
            Tag tag = mTags.get(position);

            // Tags without an icon resource get a transparent image; otherwise the icon is tinted
            // with the tag's own color or, when that is null, with R.color.icon.
            if (Tag.getIconResourceId(tag.icon) == null)
                holder.imageView.setImageResource(android.R.color.transparent);
            else {
                holder.imageView.setImageResource(Tag.getIconResourceId(tag.icon));
                holder.imageView.setColorFilter(tag.color != null ? ZenUtils.getColorFromInteger(tag.color.intValue()) : ZenUtils.getColor(R.color.icon));
            }

            // Если этот тэг - дочерний, то у него свой отступ
            if (tag.getParent() != null) {
                ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(holder.textLabel.getLayoutParams());
                margins.setMargins(ZenUtils.applyDimension(80), 0, ZenUtils.applyDimension(16), 0);
                holder.textLabel.setLayoutParams(new RelativeLayout.LayoutParams(margins));
            }

            // Если этот тэг - последний дочерний в группе, или родительский,
            // за которым идёт родительский тэг с дочерними, то он отобразит разделитель под собой
            boolean separator =
                (position < mTags.size() - 1 && tag.parent != null && !tag.parent.equals(mTags.get(position + 1).parent)) ||
                (position < mTags.size() - 2 && tag.parent == null && mTags.get(position + 1).parent == null && mTags.get(position + 2).parent != null);

            // Example with rows A, B, b1, b2, C, where b1 and b2 have parent B: A shows a
            // separator because B is top-level and b1 after it is a child. b1 shows none because
            // b2 shares its parent, and b2 shows one because C's parent differs. The last row
            // never shows one, since both tests need following rows.
            holder.separator.setVisibility(separator ? View.VISIBLE : View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.textLabel.setText(tag.title);

            return holder.getView();
        }

        public void reloadData() {
            // Загружаем данные
            ArrayList<Tag> data = new ArrayList<>();
            // Takes a fresh snapshot of all values in Profile.tags on each reload.
            Iterator<Tag> iterator = Profile.tags.values().iterator();

            while (iterator.hasNext())
                data.add(iterator.next());

            // Сортировка по заголовкам
            Collections.sort(data, new Comparator<Tag>() {
                @Override
                public int compare(Tag lhs, Tag rhs) {
                    return lhs.getTitle().compareTo(rhs.getTitle());
                }
            });

            // Сохраняем данные и обновляем интерфейс
            mTags = data;
            // The whole list is swapped in before notifyDataSetChanged, so the ListView sees
            // either the old sorted list or the new one.
            notifyDataSetChanged();
        }
    }
}
