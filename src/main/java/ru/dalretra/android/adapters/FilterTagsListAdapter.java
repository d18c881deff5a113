/*
 * Builds the category list for a filter screen: it fetches tags matching the direction in `type`,
 * appends a "no category" entry, puts selected tags first and then sorts by title. The inherited
 * `selected` id set and `expanded` flag are shared with the base adapter. When collapsed, only
 * three tags plus a "show all" row are displayed. Clicking a tag toggles it together with its
 * child tags. Clicking the "show all" row calls `expand()`.
 */
package ru.dalretra.android.adapters;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import ru.dalretra.android.R;
import ru.dalretra.android.fragments.FilterFragment;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.Tag;

/**
 * Адаптер для фильтрации категорий
 */
public class FilterTagsListAdapter extends FilterFragment.FilterAdapter {


    /**
     * Must be set before `reloadData()`, because its branches pick which tag flags to fetch; `any`
     * and `transfer` both fetch every income or outcome tag.
     */
    public MoneyObject.Direction type;

    private ArrayList<Tag> mTags;


    public static ArrayList<Tag> fetchTags(boolean showIncome, boolean showOutcome) {
        ArrayList<Tag> tags = new ArrayList<>();
        for (Tag tag : Profile.tags.values()) {
            // A null flag counts as false. For example, with `showIncome=true` and
            // `showOutcome=false`, a tag whose `showIncome` is null and whose `showOutcome` is
            // true is left out.
            if ((tag.showIncome != null && tag.showIncome && showIncome) ||
                    (tag.showOutcome != null && tag.showOutcome && showOutcome)) {
                tags.add(tag);
            }
        }

        return tags;
    }

    @Override
    public void reloadData() {
        if (type.equals(MoneyObject.Direction.any)) {
            mTags = fetchTags(true, true);
        } else if (type.equals(MoneyObject.Direction.outcome)) {
            mTags = fetchTags(false, true);
        } else if (type.equals(MoneyObject.Direction.income)) {
            mTags = fetchTags(true, false);
        } else if (type.equals(MoneyObject.Direction.transfer)) {
            mTags = fetchTags(true, true);
        }

        // A fresh entry with a fixed id is appended on every reload, so it takes part in selection
        // and sorting like any other tag.
        Tag noTag = new Tag();
        noTag.id = "00000000-0000-0000-0000-000000000000";
        noTag.title = ZenUtils.getString(R.string.tag_noCategory);

        mTags.add(noTag);

        // Once expanded, the list stays expanded. Otherwise short lists expand themselves: 3 tags
        // plus the appended entry give size 4, so `expanded` becomes true.
        if (!expanded) {
            expanded = mTags.size() > 4 ? false : true;
        }
        // Selected tags come first, then titles in natural string order. With selected {B}, the
        // list [A, B, C] becomes [B, A, C].
        Collections.sort(mTags, new Comparator<Tag>() {
            @Override
            public int compare(Tag tag, Tag tag2) {
                boolean f1 = selected.contains(tag.id);
                boolean f2 = selected.contains(tag2.id);
                if (f1 != f2) {
                    return f1 ? -1 : 1;
                }
                // If reading or comparing titles throws, for example on a null title, the two tags
                // are treated as equal instead of aborting the sort.
                try {
                    return tag.getTitle().compareTo(tag2.getTitle());
                } catch (Exception e) {
                    return 0;
                }
            }
        });
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // When collapsed with more than 4 tags, the count is 4: positions 0–2 show tags and
        // position 3 becomes the "show all" row in `getView`.
        return mTags == null ? 0 : (expanded || mTags.size() <= 4 ? mTags.size() : 4);
    }

    @Override
    public Object getItem(int position) {
        return mTags.get(position);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Reuses the holder attached to `convertView` when there is one, so every field set below
        // must be reset on each call.
        final FilterFragment.FilterViewHolder holder = ViewHolder.getViewHolder(FilterFragment.FilterViewHolder.class, convertView, parent);
        // In collapsed mode every position from 3 up renders as the "show all" row. Only position
        // 3 exists there, because `getCount` caps at 4.
        if (expanded || position < 3) {
            final Tag tag = (Tag) getItem(position);
            holder.setObject(tag);
            holder.titleLabel.setText(tag.getTitle());
            holder.titleLabel.setTextColor(ZenUtils.getColor(R.color.black));

            holder.checkBox.setSelected(selected.contains(tag.id));
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.invalidate();
            holder.separator.setVisibility(View.GONE);


        } else {
            // с ярлыком "Ещё категории"
            holder.setObject(null);
            // A null holder object marks this row for the click handler, which then expands
            // instead of toggling.
            holder.titleLabel.setText(R.string.filter_show_all);
            holder.titleLabel.setTextColor(ZenUtils.getColor(R.color.gray));
            holder.checkBox.setVisibility(View.GONE);
            holder.separator.setVisibility(View.VISIBLE);

        }
        holder.getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The holder is read at click time, so the tag bound most recently to this
                // recycled view is the one toggled.
                Tag tag = (Tag) holder.object;
                if (tag != null) {
                    boolean f = selected.contains(tag.id);
                    // Adds the clicked tag's own id to its child ids, so selecting or deselecting
                    // a parent applies to the whole group at once.
                    HashSet<String> list = tag.getChildTagId();
                    list.add(tag.id);
                    if (f) {
                        selected.removeAll(list);
                    } else {
                        selected.addAll(list);
                    }
                    // Starting at this row, the loop walks the following view children. Rows
                    // showing this tag or a direct child get their checkbox updated in place. The
                    // first row that is anything else, or a missing view, falls back to a full
                    // refresh and stops.
                    for (int i = position; i < position + list.size(); i++) {
                        View childView = i < parent.getChildCount() ? parent.getChildAt(i) : null;
                        FilterFragment.FilterViewHolder tagHolder = childView != null ? (FilterFragment.FilterViewHolder) childView.getTag(R.string.view_holder) : null;
                        Tag tagHolderTag = tagHolder != null ? (Tag) tagHolder.object : null;
                        if (tagHolderTag != null && (tag.id.equals(tagHolderTag.id) || tag.id.equals(tagHolderTag.parent))) {
                            tagHolder.checkBox.setSelected(!f);
                            tagHolder.checkBox.invalidate();
                        } else {
                            notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    // Reached only from the "show all" row.
                    expand();
                }
            }
        });
        return holder.getView();
    }
}
