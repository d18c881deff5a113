/*
 * Extends the PayedTransactionFormFragment base with category picking and sum splitting for an
 * income or expense on one account. Categories appear in a paged, horizontally scrolling
 * TagGridView that has three states. The suggest state is one row of selected and suggested tags
 * ending in a "more" cell. The parents state shows pages of top-level tags ending in a "plus"
 * cell, and the children state adds an inline child-tag list under a tapped parent's row. The
 * grid, the child list, the split rows, suggestion requests and save() all share the
 * insertion-ordered mSelectedTagIds. fillFields must run before setSelectedTags, because the
 * reload needs mTagGridView.
 */
package ru.dalretra.android.holders.form.transaction;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nineoldandroids.view.ViewHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.EditFragment;
import ru.dalretra.android.holders.ListItemViewHolder;
import ru.dalretra.android.holders.TagGridItem;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.suggest.SuggestBuilder;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.android.widget.ImageView;
import ru.dalretra.android.widget.PagerDots;
import ru.dalretra.android.widget.TextView;

public abstract class SimpleTransactionFormFragment extends PayedTransactionFormFragment {
    /**
     * Reload flag for the next suggestion request. suggestTags sets it and createSuggestParams
     * copies it into SuggestParams.reload.
     */
    private boolean mSuggestReload;

    /**
     * Grid states: one suggest row, pages of all top-level tags, or those pages with the child-tag
     * list opened under a parent's row.
     */
    private static final int TAG_GRID_STATE_SUGGEST = 0;
    private static final int TAG_GRID_STATE_SHOW_PARENTS = 1;
    private static final int TAG_GRID_STATE_SHOW_CHILDREN = 2;

    /**
     * Values stored in the grid's LayoutParams.type to tell a tag cell apart from the inline
     * child-tag list.
     */
    private static final int TAG_GRID_ITEM_TYPE_CARD = 0;
    private static final int TAG_GRID_ITEM_TYPE_LIST = 1;

    /**
     * Grid metrics are static and computed only once, by the first fillFields that finds
     * mGridItemWidth at 0. Every instance therefore shares the cell size taken from that first
     * screen width.
     */
    private static int mGridItemsInRow;
    private static int mGridItemsInColumn;
    private static int mGridItemWidth = 0;
    private static int mGridItemHeight = 0;
    /**
     * Height of one child-tag list row. getListHeight multiplies it by the child count.
     */
    private static int mListItemHeight = ZenUtils.applyDimension(48);

    /**
     * Content below the tag grid and footer. The grid and split animations move it directly with
     * layout().
     */
    private View mContainer;

    private TagGridView mTagGridView;
    private View mTagGridViewFooter;
    private PagerDots mPagerDots;

    private ListView mChildTagsListView;
    private BaseAdapter mChildTagsAdapter;
    /**
     * Tags listed by the child-tag adapter: the siblings of a tapped child tag, or the children of
     * a tapped parent.
     */
    private ArrayList<Tag> mChildTags;
    private Tag mParentTag;
    /**
     * Grid cell, position in mTags and bound holder of the tag whose children are listed. The list
     * is placed one row under mParentTagPoint, and the holder is rebound in place whenever the
     * child choice changes.
     */
    private Point mParentTagPoint;
    private int mParentTagPosition;
    private TagGridItem mParentTagHolder;

    /**
     * Set when a tag whose parent has children in the grid is toggled in the suggest state.
     * Leaving the suggest state then re-substitutes parent and child slots in mTags.
     */
    private boolean mTagsReordered;
    /**
     * Selected tag ids in selection order. The order decides the layout of the suggest row and the
     * order of the split rows built by setSplitEnabled.
     */
    private LinkedHashSet<String> mSelectedTagIds = new LinkedHashSet<>();
    /**
     * Suggested ids that are not already selected, capped at mGridItemsInRow by onSuggestResult.
     */
    private LinkedHashSet<String> mSuggestedTagIds = new LinkedHashSet<>();
    /**
     * Top-level tags sorted by title. The slot of a parent whose child is selected holds that
     * child instead.
     */
    private ArrayList<Tag> mTags;
    /**
     * Included children keyed by parent id, each list sorted by title. A parent is a key only when
     * it has at least one included child.
     */
    private HashMap<String, ArrayList<Tag>> mTagsChildren;

    private View mSplitViewContainer;
    private LinearLayout mSplitView;

    /**
     * Previous grid state, read during animated layouts to decide whether the child list grows or
     * shrinks and whether cells fade. It stays -1 until the first state change.
     */
    private int mTagGridOldState = -1;
    private int mTagGridState = TAG_GRID_STATE_SUGGEST;
    private Runnable mOnAddTagClickListener;

    {
        mParentTagPoint = null;
        mParentTagPosition = -1;
    }

    /**
     * @param listener Called when user clicked on "add category" button
     */
    public void setOnAddTagClickListener(Runnable listener) {
        mOnAddTagClickListener = listener;
    }

    /**
     * Replaces the selection; null input clears it. When tags were never built or the id set
     * differs, it rebuilds mTags and mTagsChildren from all profile tags and reloads the grid. It
     * must run after fillFields, since it reloads mTagGridView.
     */
    public void setSelectedTags(Collection<String> tagIds) {
        LinkedHashSet<String> newSelectedIds = new LinkedHashSet<>();
        LinkedHashSet<String> oldSelectedIds = mSelectedTagIds;
        if (null != tagIds)
            for (String tagId : tagIds)
                if (!newSelectedIds.contains(tagId))
                    newSelectedIds.add(tagId);
        mSelectedTagIds = newSelectedIds;
        // LinkedHashSet equality ignores order, so passing the same ids in a new order keeps the
        // old tag lists.
        if (null == mTags || null == oldSelectedIds || !oldSelectedIds.equals(newSelectedIds)) {
            mTags = new ArrayList<>();
            mTagsChildren = new HashMap<>();
            mTagsReordered = false;
            HashMap<String, Tag> childTags = new HashMap<>();
            // A tag is kept when it is selected or shown for the current direction. A tag whose
            // parent is missing or excluded is treated as top level.
            for (Tag tag : Profile.tags.values()) {
                if (shouldIncludeTag(tag)) {
                    Tag parent = tag.parent == null ? null : Profile.getTag(tag.parent);
                    if (!shouldIncludeTag(parent))
                        parent = null;
                    if (parent != null) {
                        ArrayList<Tag> children = mTagsChildren.get(parent.id);
                        if (null == children) {
                            children = new ArrayList<>();
                            mTagsChildren.put(parent.id, children);
                        }
                        children.add(tag);
                        // Only one selected child per parent is remembered. When several are
                        // selected, the one met last while iterating Profile.tags.values() wins.
                        if (mSelectedTagIds.contains(tag.id))
                            childTags.put(parent.id, tag);
                    } else {
                        mTags.add(tag);
                    }
                }
            }
            Comparator<Tag> comparator = new Comparator<Tag>() {
                @Override
                public int compare(Tag lhs, Tag rhs) {
                    return lhs.title.compareToIgnoreCase(rhs.title);
                }
            };
            // Sorting happens before substitution, so a selected child takes its parent's
            // alphabetical position. Example: with Food's child Cafe selected, the grid shows Cafe
            // where Food sorts.
            Collections.sort(mTags, comparator);
            for (ArrayList<Tag> children : mTagsChildren.values())
                Collections.sort(children, comparator);
            // Swaps each parent's slot for the selected child remembered above.
            if (childTags.size() > 0)
                for (int i = 0; i < mTags.size(); i++) {
                    Tag parent = mTags.get(i);
                    Tag tag = childTags.get(parent.id);
                    if (tag != null)
                        mTags.set(i, tag);
                }
            mTagGridView.reloadData();
        }
    }

    /**
     * A tag passes when it is selected, or when its showIncome or showOutcome flag is true for the
     * form's direction. A null flag counts as false, and a null tag never passes.
     */
    private boolean shouldIncludeTag(Tag tag) {
        return tag != null && (mSelectedTagIds.contains(tag.id)
                || getDirection() == MoneyObject.Direction.income && tag.showIncome != null && tag.showIncome
                || getDirection() == MoneyObject.Direction.outcome && tag.showOutcome != null && tag.showOutcome);
    }

    /**
     * @return Пользователь выбрал категорию
     */
    public Collection<String> getSelectedTags() {
        return mSelectedTagIds;
    }

    /**
     * Cell where the child list starts: the first column of the parent's page, one row below the
     * parent. Example: 5 per row and a parent at (7, 1) give (5, 2). Without a parent point the
     * result is (-1, -1).
     */
    private Point getListPoint() {
        return mParentTagPoint != null
                ? new Point((mParentTagPoint.x / mGridItemsInRow) * mGridItemsInRow, mParentTagPoint.y + 1)
                : new Point(-1, -1);
    }

    /**
     * Creates the list view on first use. Example: 3 children give 3 rows of mListItemHeight plus
     * the top and bottom padding; with no children only the padding remains.
     */
    private int getListHeight() {
        return mListItemHeight * getChildTagsListView().getAdapter().getCount()
                + getChildTagsListView().getPaddingTop() + getChildTagsListView().getPaddingBottom();
    }

    /**
     * Each opening starts at the collapsed suggest row with split off. It then shows or hides the
     * split button for the current repeat flag and date.
     */
    @Override
    public void onOpen() {
        super.onOpen();
        setTagGridState(TAG_GRID_STATE_SUGGEST, false);
        setSplitEnabled(false, false);
        setSplitState();
    }

    @Override
    public MoneyObject save() {
        BigDecimal sum;
        try {
            // An expression that fails to parse is saved as a zero sum rather than failing the
            // save.
            sum = ZenUtils.parseExpressionSum(this.sum.getText().toString());
        } catch (NumberFormatException ex) {
            sum = BigDecimal.ZERO;
        }
        // The sum goes to the side matching the direction and the other side gets zero. The one
        // selected account is used as both the income and the outcome account.
        if (getDirection() == MoneyObject.Direction.income) {
            object.income = sum;
            object.outcome = BigDecimal.ZERO;
        } else {
            object.income = BigDecimal.ZERO;
            object.outcome = sum;
        }
        Account account = this.account.getSelectedItem();
        object.incomeAccount = account.id;
        object.outcomeAccount = account.id;
        // Tags are replaced by the selected ids, in selection order.
        object.tag.clear();
        object.tag.addAll(mSelectedTagIds);
        return super.save();
    }

    /**
     * Builds one Transaction per split row when the split button is visible and selected and there
     * are at least two rows; otherwise it returns null. Each transaction gets only its row's sum,
     * on the direction side, and its row tag if any. No account or date is set here.
     */
    public ArrayList<Transaction> getSplitTransactions() throws EditFragment.ValidationException {
        ArrayList<Transaction> transactions = null;
        if (mSplitButton.getVisibility() == View.VISIBLE && mSplitButton.isSelected() && mSplitView.getChildCount() > 1) {
            transactions = new ArrayList<>();
            for (int i = 0; i < mSplitView.getChildCount(); i++) {
                final SplitListItemViewHolder holder = getSplitItem(i);
                Transaction transaction = new Transaction();
                BigDecimal sum = holder.sum.getSum();
                // Any row with a zero or negative sum stops the build. Row 0 holds the total minus
                // the other rows, so it turns negative when they exceed the total. Row 0 is
                // read-only, so no view is attached for focus in that case.
                if (sum.signum() <= 0) {
                    EditFragment.ValidationException e = new EditFragment.ValidationException();
                    e.message = ZenUtils.getString(R.string.editTransaction_enterSum);
                    if (i > 0)
                        e.view = holder.sum;
                    throw e;
                }
                if (getDirection() == MoneyObject.Direction.income) {
                    transaction.income = sum;
                    transaction.outcome = BigDecimal.ZERO;
                } else {
                    transaction.income = BigDecimal.ZERO;
                    transaction.outcome = sum;
                }
                if (holder.tag != null)
                    transaction.addTagId(holder.tag.id);
                transactions.add(transaction);
            }
        }
        return transactions;
    }

    @Override
    protected void fillFields() {
        super.fillFields();
        mContainer = view.findViewById(R.id.container);
        mSplitViewContainer = view.findViewById(R.id.split_line);
        // The split line starts hidden; setSplitEnabled shows and measures it.
        mSplitViewContainer.setVisibility(View.GONE);
        mSplitView = (LinearLayout) mSplitViewContainer.findViewById(R.id.split_view);
        mSplitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSplitEnabled(!mSplitButton.isSelected(), true);
            }
        });

        mTagGridViewFooter = view.findViewById(R.id.tag_grid_view_footer);
        // The footer's close button collapses the grid back to the suggest row.
        mTagGridViewFooter.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTagGridState(TAG_GRID_STATE_SUGGEST, true);
            }
        });

        // The column count is the screen width divided by applyDimension(72), and the cell width
        // is the screen width divided by that count. Example: 1080 wide and 216 from
        // applyDimension give 5 columns of 216. The cell height is measured once from a cell with
        // both labels filled, at that exact width and unbounded height.
        if (mGridItemWidth == 0) {
            int w = context.getResources().getDisplayMetrics().widthPixels;
            int columns = w / ZenUtils.applyDimension(72);
            mGridItemWidth = w / columns;
            TagGridItem item = new TagGridItem(ZenUtils.inflateLayout(R.layout.tag_grid_item, null));
            item.shortTitleLabel.setText("Te");
            item.titleLabel.setText(" test test test test");
            item.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.view.measure(View.MeasureSpec.makeMeasureSpec(mGridItemWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mGridItemHeight = item.view.getMeasuredHeight();
            mGridItemsInRow = columns;
            // Full pages always hold 3 rows.
            mGridItemsInColumn = 3;
        }
        FrameLayout gridViewStub = (FrameLayout) view.findViewById(R.id.tag_grid_view);
        ViewGroup gridViewParent = (ViewGroup) gridViewStub.getParent();
        // The layout's FrameLayout only reserves the place. The TagGridView takes over its
        // padding, layout params and id and is added to the same parent, at the end of that
        // parent's children.
        mTagGridView = new TagGridView(context);
        mTagGridView.setPadding(gridViewStub.getPaddingLeft(), gridViewStub.getPaddingTop(), gridViewStub.getPaddingRight(), gridViewStub.getPaddingBottom());
        mTagGridView.setLayoutParams(gridViewStub.getLayoutParams());
        mTagGridView.setId(gridViewStub.getId());
        mPagerDots = (PagerDots) view.findViewById(R.id.pager_dots);
        // Page changes from snapping or from state resets drive the pager dots.
        mTagGridView.mOnPageChangedListener = (page, count) -> mPagerDots.setState(page, count);
        gridViewParent.removeView(gridViewStub);
        gridViewParent.addView(mTagGridView);
    }

    /**
     * A new total refreshes suggestions without a forced reload. With split on, the change goes to
     * row 0 so the rows still add up to the total. Example: a total going from 100 to 120 with row
     * 0 at 60 makes row 0 80.
     */
    @Override
    protected void onSumChanged(BigDecimal oldSum) {
        super.onSumChanged(oldSum);
        suggestTags(false);
        if (isSplitEnabled()) {
            SplitListItemViewHolder holder = getSplitItem(0);
            BigDecimal sum = holder.sum.getSum().add(mSum.subtract(oldSum));
            holder.sum.setSum(sum);
        }
    }

    /**
     * A change of the repeat flag can make splitting unavailable, so the split button state is
     * recomputed.
     */
    @Override
    protected void onRepeatCheckboxChanged() {
        super.onRepeatCheckboxChanged();
        setSplitState();
    }

    /**
     * Same recheck after a date change, since only dates up to now allow a split.
     */
    @Override
    protected void onDateChanged() {
        super.onDateChanged();
        setSplitState();
    }

    /**
     * Creates a SuggestParams when none is passed, so the cast after super succeeds. The request
     * carries a copy of the selected ids and the pending reload flag.
     */
    @Override
    @NonNull
    protected SuggestBuilder.Data createSuggestParams(SuggestBuilder.Data params) {
        if (params == null)
            params = new SuggestParams();
        SuggestParams suggestParams = (SuggestParams) super.createSuggestParams(params);
        suggestParams.tag = new LinkedHashSet<String>();
        suggestParams.tag.addAll(mSelectedTagIds);
        suggestParams.reload = mSuggestReload;
        return suggestParams;
    }

    /**
     * Keeps result tags in order, skipping selected ones, up to mGridItemsInRow. mSuggestedTagIds
     * is replaced only when the order or size differs. Example: current [a, b] and result [a, c,
     * b] at 5 per row give [a, c, b], changed at the second entry.
     */
    @Override
    protected void onSuggestResult(SuggestBuilder.Data params, final SuggestBuilder.Data result) {
        super.onSuggestResult(params, result);
        boolean changed = false;
        boolean reload = ((SuggestParams) params).reload;
        if (result.tag != null) {
            LinkedHashSet<String> suggestedTagIds = new LinkedHashSet<>();
            Iterator<String> tagIdIterator = mSuggestedTagIds.iterator();
            for (String id : result.tag) {
                if (suggestedTagIds.size() >= mGridItemsInRow)
                    break;
                if (!mSelectedTagIds.contains(id)) {
                    suggestedTagIds.add(id);
                    if (!changed && (!tagIdIterator.hasNext() || !tagIdIterator.next().equals(id)))
                        changed = true;
                }
            }
            // A shorter or longer list also counts as a change, even when the compared prefix
            // matched.
            changed = changed || mSuggestedTagIds.size() != suggestedTagIds.size() ? true : false;
            if (changed)
                mSuggestedTagIds = suggestedTagIds;
        }
        // A forced reload rebinds the grid even when suggestions are unchanged, so selection
        // changes show up.
        if (changed || reload)
            mTagGridView.reloadData();
        // Payee suggestions load off the main thread. Up to the first 5 ids become an IN query,
        // and the LinkedHashMap keeps suggestion order, so an id with no matching merchant stays
        // in the list as null.
        if (result.payeeSet != null)
            DalreTra.runInBackground(new Runnable() {
                @Override
                public void run() {
                    LinkedHashMap<String, Merchant> merchants = new LinkedHashMap<>();
                    ArrayList<String> args = new ArrayList<>();
                    String placeholders = "";
                    int index = 0;
                    for (String id : result.payeeSet) {
                        placeholders += "?";
                        args.add(id);
                        merchants.put(id, null);
                        // Stops after the fifth id (index 4) or after the last id, so the
                        // placeholder count matches LIMIT 5. Example: 3 ids give "?, ?, ?".
                        if (index > 3 || index == result.payeeSet.size() - 1)
                            break;
                        placeholders += ", ";
                        index ++;
                    }
                    Cursor cursor = null;
                    try {
                        cursor = WorkWithDataBase.getDb().rawQuery("SELECT * FROM merchant WHERE id IN (" + placeholders + ") LIMIT 5",
                                args.toArray(new String[args.size()]));
                        if (cursor.moveToFirst())
                            do {
                                Merchant merchant = new Merchant();
                                merchant.fromCursor(cursor);
                                merchants.put(merchant.id, merchant);
                            } while (cursor.moveToNext());
                    } catch (Exception ex) {
                        // Errors are reported, and the merchants found so far are still passed on.
                        DalreTra.reportException(ex);
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    setDefaultPayeeSuggest(new ArrayList<>(merchants.values()));
                }
            });
    }

    /**
     * The flag is stored before scheduling because createSuggestParams reads it when the request
     * is built.
     */
    private void suggestTags(boolean reload) {
        mSuggestReload = reload;
        scheduleSuggest(null);
    }

    /**
     * Returns the row whose tag has the same id, or -1 if there is none. A null tag gives 0, the
     * first row.
     */
    private int getIndexOfSplitTag(Tag tag) {
        if (tag != null) {
            for (int i = 0; i < mSplitView.getChildCount(); i++) {
                SplitListItemViewHolder holder = getSplitItem(i);
                if (holder.tag != null && holder.tag.id.equals(tag.id))
                    return i;
            }
        } else return 0;
        return -1;
    }

    /**
     * Adds, retags or removes a split row. It does nothing when split is off, or when the tag is
     * null and the index lies outside the rows. A negative index means remove the row holding tag;
     * an index at or past the end means append.
     */
    private void setSplitTag(Tag tag, int index, boolean resetText) {
        if (isSplitEnabled() && (tag != null || index >= 0 && index < mSplitView.getChildCount())) {
            // Removal path: find the row, then clear tag so the branch below deletes it.
            if (index < 0) {
                index = getIndexOfSplitTag(tag);
                if (index < 0)
                    return;
                tag = null;
            } else if (index >= mSplitView.getChildCount()) {
                SplitListItemViewHolder anotherHolder = getSplitItem(0);
                if (anotherHolder.tag == null)
                    index = 0;
            }
            // For an index past the last row, getSplitItem gets no view, and the holder's view is
            // attached at the end below.
            final SplitListItemViewHolder holder = getSplitItem(index);
            // A row is removed only when more than one exists. Its sum is added back into row 0,
            // which stays read-only.
            if (tag == null && mSplitView.getChildCount() > 1) {
                if (holder.view.getParent() != null) {
                    mSplitView.removeView(holder.view);
                    SplitListItemViewHolder anotherHolder = getSplitItem(0);
                    BigDecimal sum = holder.sum.getSum().add(anotherHolder.sum.getSum());
                    anotherHolder.sum.setSum(sum);
                    anotherHolder.sum.setEditable(false);
                }
            } else {
                // Clears any previous listener; only editable rows get a new one below.
                holder.sum.setOnSumChangedListener(null);
                holder.setTag(tag);
                // Rows after the first that have a tag are editable, and their edits are balanced
                // against row 0. Example: with a total of 100, row 1 going from 0 to 30 takes row
                // 0 from 100 to 70. Row 1 at 120 puts row 0 at -20, drawn red.
                if (index > 0 && tag != null) {
                    if (resetText)
                        holder.sum.setText(null);
                    holder.sum.setEditable(true);
                    holder.sum.setOnSumChangedListener(new EditText.OnSumChangedListener() {
                        @Override
                        public void onSumChanged(BigDecimal oldSum, BigDecimal newSum) {
                            // The row may have moved to index 0 after a removal, and it must not
                            // balance against itself.
                            int index = getIndexOfSplitTag(holder.tag);
                            if (index != 0) {
                                BigDecimal diff = newSum.subtract(oldSum);
                                if (diff.signum() != 0) {
                                    SplitListItemViewHolder anotherHolder = getSplitItem(0);
                                    BigDecimal sum = anotherHolder.sum.getSum().subtract(diff);
                                    anotherHolder.sum.setSum(sum);
                                    if (sum.signum() < 0)
                                        anotherHolder.sum.setTextColor(ZenUtils.getColor(R.color.red));
                                    else anotherHolder.sum.setTextColor(ZenUtils.getColor(R.color.black));
                                    BigDecimal anotherSum = holder.sum.getSum();
                                    if (anotherSum.signum() < 0)
                                        holder.sum.setTextColor(ZenUtils.getColor(R.color.red));
                                    else holder.sum.setTextColor(ZenUtils.getColor(R.color.black));
                                }
                            }
                        }
                    });
                } else {
                    // Row 0, or a row without a tag, shows the whole total and is read-only.
                    holder.sum.setSum(mSum);
                    holder.sum.setTextColor(ZenUtils.getColor(R.color.black));
                    holder.sum.setEditable(false);
                }
                if (holder.view.getParent() == null)
                    mSplitView.addView(holder.view, mSplitView.getChildCount());
            }
        }
    }

    /**
     * Split row holder: a label with the tag title (or the no-category text for a null tag) and a
     * sum editor.
     */
    public static class SplitListItemViewHolder extends ListItemViewHolder {
        public EditText sum;
        public Tag tag;

        public void setTag(Tag tag) {
            this.tag = tag;
            if (tag != null)
                textLabel.setText(tag.getTitle());
            else textLabel.setText(R.string.tag_noCategory);
        }

        @Override
        protected void fillFields() {
            super.fillFields();
            sum = (EditText) view.findViewById(R.id.sum);
            sum.setText(null);
            // Tapping anywhere on the row focuses the sum editor, but only when the editor is
            // focusable.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sum.isFocusable())
                        sum.requestFocus();
                }
            });
        }

        @Override
        protected int getLayout() {
            return R.layout.split_list_item;
        }
    }

    /**
     * Returns the holder for an attached row. An out-of-range index passes no view to
     * ViewHolder.getViewHolder.
     */
    @NonNull
    private SplitListItemViewHolder getSplitItem(int index) {
        View view = index >= 0 && index < mSplitView.getChildCount() ? mSplitView.getChildAt(index) : null;
        return ViewHolder.getViewHolder(SplitListItemViewHolder.class, view, mSplitView);
    }

    private boolean isSplitEnabled() {
        return mSplitButton.isSelected();
    }

    /**
     * Splitting is offered only for a non-repeating Transaction dated now or earlier. Otherwise
     * split is turned off with animation and the button is hidden.
     */
    private void setSplitState() {
        if (!repeatCheckBox.isChecked() && (object instanceof Transaction)
                && date.getDate().getTime().compareTo(new Date()) <= 0)
            mSplitButton.setVisibility(View.VISIBLE);
        else {
            setSplitEnabled(false, true);
            mSplitButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when already in the requested state. Enabling rebuilds rows from the selection,
     * measures the split line and unchecks repeat; disabling hides the line. The grid and the
     * content then slide by the height change.
     */
    private void setSplitEnabled(boolean enabled, boolean animated) {
        if (isSplitEnabled() != enabled) {
            mSplitButton.setSelected(enabled);
            int fromHeight = 0;
            int toHeight = 0;
            int width = context.getResources().getDisplayMetrics().widthPixels;
            if (enabled) {
                Iterator<String> tagIdIterator = mSelectedTagIds.iterator();
                // Walks selected tags and existing rows together until both run out. Row i gets
                // the i-th selected tag. Once tags run out, a surplus row after the first is
                // removed and i stays put, so the row shifted into i is handled next. Example: no
                // rows and [A, B] give row 0 = A with the total, and an editable row 1 = B with
                // empty text.
                for (int i = 0; i < mSplitView.getChildCount() || tagIdIterator.hasNext(); i++) {
                    Tag tag = tagIdIterator.hasNext() ? Profile.getTag(tagIdIterator.next()) : null;
                    setSplitTag(tag, i, true);
                    if (tag == null && i > 0)
                        i--;
                }

                // Laid out at once at its measured height, which gives toHeight for the slide.
                mSplitViewContainer.setVisibility(View.VISIBLE);
                mSplitViewContainer.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                toHeight += mSplitViewContainer.getMeasuredHeight();
                mSplitViewContainer.layout(0, mSplitViewContainer.getTop(), width, mSplitViewContainer.getTop() + toHeight);
                repeatCheckBox.setChecked(false);
            } else {
                // fromHeight comes from the last layout, so a line that was never laid out gives
                // 0.
                mSplitViewContainer.setVisibility(View.GONE);
                fromHeight = mSplitViewContainer.getHeight();
            }
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.requestLayout();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            };
            // The resize shift and a fade run together. Without animation, a layout is requested
            // at once.
            if (animated) {
                Animation translateAnimation = getSplitViewResizeAnimation(toHeight - fromHeight);
                Animation alphaAnimation = new AlphaAnimation(enabled ? 0 : 1, enabled ? 1 : 0);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(translateAnimation);
                animationSet.addAnimation(alphaAnimation);
                animationSet.setDuration(ANIMATION_DURATION);
                animationSet.setInterpolator(ANIMATION_INTERPOLATOR);
                mSplitViewContainer.startAnimation(animationSet);
            } else listener.onAnimationEnd(null);
        }
    }

    /**
     * Slides the grid and the content view from their tops at creation time by heightChange times
     * progress. Example: 150 at progress 0.5 moves both down by 75.
     */
    private Animation getSplitViewResizeAnimation(final int heightChange) {
        final int w = context.getResources().getDisplayMetrics().widthPixels;
        return new Animation() {
            final int mTagGridTop = mTagGridView.getTop();
            final int mContainerTop = mContainer.getTop();

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int offset = (int) (heightChange * interpolatedTime);
                mTagGridView.layout(0, mTagGridTop + offset, w, mTagGridTop + offset + mTagGridView.getHeight());
                mContainer.layout(0, mContainerTop + offset, w, mContainerTop + offset + mContainer.getHeight());
            }
        };
    }

    /**
     * Switches the grid state and resizes the grid. Asking for the current state skips animation
     * and state bookkeeping but still recomputes and applies the height. A real change resets the
     * page dots to the first page.
     */
    private void setTagGridState(int state, boolean animated) {
        int oldState = mTagGridState;
        if (oldState == state) animated = false;
        else {
            this.mTagGridState = state;
            this.mTagGridOldState = oldState;
            mTagGridView.onStateChanged();
        }

        // On leaving the suggest state after a reorder, each parent slot with a selected child
        // shows that child. A child slot whose tag is no longer selected goes back to its parent.
        if (mTagsReordered && oldState == TAG_GRID_STATE_SUGGEST && state != TAG_GRID_STATE_SUGGEST) {
            HashMap<String, Tag> childTags = new HashMap<>();
            for (String tagId : mSelectedTagIds) {
                Tag tag = Profile.getTag(tagId);
                Tag parent = tag != null && tag.parent != null && mTagsChildren.containsKey(tag.parent) ? Profile.getTag(tag.parent) : null;
                if (parent != null)
                    childTags.put(parent.id, tag);
            }

            for (int i = 0; i < mTags.size(); i++) {
                Tag parent, tag = mTags.get(i);
                parent = childTags.get(tag.id);
                if (parent == null && tag.parent != null && !mSelectedTagIds.contains(tag.id) && mTagsChildren.containsKey(tag.parent))
                    parent = Profile.getTag(tag.parent);
                if (parent != null)
                    mTags.set(i, parent);
            }
            mTagsReordered = false;
        }

        // Rows = ceil((tags + 1 plus cell) / per row), clamped to 1..mGridItemsInColumn. Example:
        // 12 tags at 5 per row give ceil(13/5) = 3 rows; 20 tags would give 5, clamped to 3.
        int newHeight = Math.max(1, Math.min(mGridItemsInColumn, (int) Math.ceil((double) (mTags.size() + 1) / mGridItemsInRow))) * mGridItemHeight;
        // The children state adds the list height below the rows.
        if (state == TAG_GRID_STATE_SHOW_CHILDREN) {
            newHeight += getListHeight();
            if (mChildTagsAdapter != null)
                mChildTagsAdapter.notifyDataSetChanged();
        } else {
            mParentTag = null;
            mParentTagPosition = -1;
            // The suggest state is always one row. Selected ids leave the suggestions, and a
            // forced suggestion reload follows.
            if (state == TAG_GRID_STATE_SUGGEST) {
                newHeight = mGridItemHeight;
                mSuggestedTagIds.removeAll(mSelectedTagIds);
                suggestTags(true);
            }
        }
        newHeight += mTagGridView.getPaddingTop() + mTagGridView.getPaddingBottom();
        if (animated) {
            int toFooterHeight = 0;
            final int fWidth = context.getResources().getDisplayMetrics().widthPixels;
            final int fHeight = newHeight;
            // Only transitions into or out of the suggest state fade the footer. Leaving starts it
            // at zero height and fades it in; entering remembers its height and fades it out.
            if (oldState == TAG_GRID_STATE_SUGGEST || state == TAG_GRID_STATE_SUGGEST) {
                Animation alphaAnimation = new AlphaAnimation(oldState == TAG_GRID_STATE_SUGGEST ? 0 : 1, oldState == TAG_GRID_STATE_SUGGEST ? 1 : 0);

                if (oldState == TAG_GRID_STATE_SUGGEST) {
                    mTagGridViewFooter.getLayoutParams().height = 0;
                    mTagGridViewFooter.setVisibility(View.VISIBLE);
                    mTagGridViewFooter.layout(0, mTagGridView.getBottom(), fWidth, mTagGridView.getBottom());
                } else {
                    toFooterHeight = mTagGridViewFooter.getHeight();
                    mTagGridViewFooter.setVisibility(View.INVISIBLE);
                }

                alphaAnimation.setDuration(ANIMATION_DURATION);
                alphaAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
                mTagGridViewFooter.startAnimation(alphaAnimation);
            }
            final int fFooterHeight = toFooterHeight;
            // Each frame interpolates the grid height, puts the footer under the grid and the
            // content under the footer. While collapsing to suggest it also scrolls the form back
            // toward the top.
            final Animation animation = new Animation() {
                int mOldHeight;
                int mNewHeight;
                int mHeight = mOldHeight = mTagGridView.getHeight();
                int mTop = mTagGridView.getTop();
                int mContainerHeight = mContainer.getHeight();
                int mFooterHeight = fFooterHeight;
                int mScrollY = view.getScrollY();

                {
                    mNewHeight = fHeight;
                }

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int height = (int) (mOldHeight + (mNewHeight - mOldHeight) * interpolatedTime);
                    // Frames whose rounded height is unchanged do nothing, so equal start and end
                    // heights leave only the start and end layouts.
                    if (height != mHeight) {
                        mHeight = height;
                        // The footer is measured lazily when its height is not yet known, as after
                        // it was just shown at zero height.
                        if (mFooterHeight <= 0) {
                            mTagGridViewFooter.measure(View.MeasureSpec.makeMeasureSpec(fWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            mFooterHeight = mTagGridViewFooter.getMeasuredHeight();
                        }
                        int tagGridTop = mTop;
                        // layoutAnimated is called here only strictly between the ends; the
                        // listener covers progress 0 and 1.
                        if (interpolatedTime > 0 && interpolatedTime < 1)
                            mTagGridView.layoutAnimated(0, tagGridTop, fWidth, tagGridTop + height, interpolatedTime);
                        tagGridTop += height;
                        mTagGridViewFooter.layout(0, tagGridTop, fWidth, tagGridTop + mFooterHeight);
                        // The footer's share of the content offset shrinks to zero when collapsing
                        // to suggest and grows when leaving it.
                        if (state == TAG_GRID_STATE_SUGGEST) {
                            tagGridTop += mFooterHeight * (1 - interpolatedTime);
                        } else {
                            if (oldState == TAG_GRID_STATE_SUGGEST)
                                tagGridTop += mFooterHeight * interpolatedTime;
                            else tagGridTop += mFooterHeight;
                            // The scroll restore applies only when collapsing to suggest.
                            mScrollY = 0;
                        }
                        mContainer.layout(0, tagGridTop, fWidth, tagGridTop + mContainerHeight);

                        if (mScrollY > 0)
                            view.scrollTo(0, (int) (mScrollY * (1 - Math.min(1, interpolatedTime))));
                    }
                }
            };
            animation.setDuration(ANIMATION_DURATION);
            animation.setInterpolator(ANIMATION_INTERPOLATOR);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Progress 0 collects the views that should fade out before any frame runs.
                    mTagGridView.layoutAnimated(0, mTagGridView.getTop(), fWidth, mTagGridView.getBottom(), 0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Final layout at the target height. The sizes are then committed to the
                    // layout params so later passes keep them.
                    mTagGridView.layoutAnimated(0, mTagGridView.getTop(), fWidth, mTagGridView.getTop() + fHeight, 1);
                    mTagGridViewFooter.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mTagGridViewFooter.setVisibility(state == TAG_GRID_STATE_SUGGEST ? View.GONE : View.VISIBLE);
                    mTagGridView.getLayoutParams().height = fHeight;
                    mTagGridView.getLayoutParams().width = fWidth;
                    mTagGridView.requestLayout();
                }
            });
            mTagGridView.startAnimation(animation);
        } else {
            // Without animation, the footer shows in every state except suggest, and the params
            // take the new size.
            mTagGridViewFooter.setVisibility(state == TAG_GRID_STATE_SUGGEST ? View.GONE : View.VISIBLE);
            mTagGridView.getLayoutParams().height = newHeight;
            mTagGridView.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels;
            mTagGridView.requestLayout();
        }
    }

    /**
     * Paged horizontal grid that places its cells itself inside a single ContentView. mMatrix maps
     * a grid point to its cell, and only columns in the window [mX1, mX2) keep cells. Cells
     * leaving the window go to mItemPool for reuse. Each page is mGridItemsInRow columns wide, and
     * items fill a page row by row before moving to the next page.
     */
    protected class TagGridView extends HorizontalScrollView {
        private final static long SCROLL_CHECK_INTERVAL = 50;

        /**
         * Views fading out during a state animation. They are detached from ContentView but
         * reattached and faded until progress reaches 1.
         */
        private ArrayList<View> mDisappearingViews;
        /**
         * Current column window: the first column shown and one past the last column that may be
         * partly shown.
         */
        private int mX1 = 0;
        private int mX2 = 0;
        private ContentView mContentView;
        private HashMap<Point, TagGridItem> mMatrix;
        private ArrayList<TagGridItem> mItemPool;
        /**
         * While true, ContentView.onLayout does no relayout and leaves placement to
         * layoutAnimated.
         */
        private boolean mAnimating;
        private boolean mDragging;
        /**
         * True during the snap's own smoothScrollTo call, so that scroll is not treated as user
         * scrolling.
         */
        private boolean mSelfScrolling;
        /**
         * Time of the last scroll step made neither by dragging nor by snapping. The snap waits
         * until this is older than SCROLL_CHECK_INTERVAL.
         */
        private long mLastScrollTime;
        private int mLastPage;
        @NonNull
        private OnPageChangedListener mOnPageChangedListener;

        {
            mMatrix = new HashMap<>();
            mItemPool = new ArrayList<>();
            mAnimating = false;
            mDragging = false;
            mSelfScrolling = false;
            mLastScrollTime = 0;
            mLastPage = 0;
            mOnPageChangedListener = (page, count) -> {
            };
        }

        public TagGridView(Context context) {
            super(context);

            setOverScrollMode(OVER_SCROLL_NEVER);
            setVerticalFadingEdgeEnabled(false);
            setVerticalScrollBarEnabled(false);
            setHorizontalFadingEdgeEnabled(false);
            setHorizontalScrollBarEnabled(false);

            // The only child, sized to hold all pages. Cells are placed inside it at absolute
            // coordinates.
            mContentView = new ContentView(context);
            mContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            addView(mContentView, 0);
        }

        /**
         * Items per page are mGridItemsInRow times 1 in the suggest state, otherwise times
         * mGridItemsInColumn. Example: 16 items on 5×3 pages give 2 pages.
         */
        private int getPagesCount() {
            return (int) Math.ceil((double) getItemCount() / ((mTagGridState == TAG_GRID_STATE_SUGGEST ? 1 : mGridItemsInColumn) * mGridItemsInRow));
        }

        /**
         * Lays the grid out at an exact size for one animation frame. Progress 0 begins the
         * transition and collects the views to fade. Values in between fade them to 1 - progress.
         * Progress 1 ends the transition, removes the faded views and returns their cells to the
         * pool on the next loop.
         */
        public void layoutAnimated(int l, int t, int r, int b, float progress) {
            measure(View.MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
            if (progress == 0) {
                mAnimating = true;
                mDisappearingViews = new ArrayList<>();

                // Suggest and page layouts put cells at different positions. Switching to or from
                // suggest therefore fades out every current cell and clears mMatrix so fresh cells
                // are built.
                if ((mTagGridOldState == TAG_GRID_STATE_SUGGEST || (mTagGridState == TAG_GRID_STATE_SUGGEST)) && mMatrix.size() > 0) {
                    for (TagGridItem item : mMatrix.values())
                        addDisappearingView(item.view);
                    mMatrix = new HashMap<>();
                }

                // The child list fades out when the new state no longer shows it.
                if (mTagGridState != TAG_GRID_STATE_SHOW_CHILDREN && mChildTagsListView != null && mChildTagsListView.getParent() != null)
                    addDisappearingView(mChildTagsListView);
            }
            layout(l, t, r, b);
            // Unlike reloadData, this passes the real progress, so the list offset and alpha
            // follow the animation.
            layout(getScrollX(), getScrollY(), false, progress);

            if (mDisappearingViews != null)
                for (View view : mDisappearingViews) {
                    // The layout pass may have detached a fading view; it is reattached so it
                    // keeps drawing.
                    if (view.getParent() == null)
                        mContentView.attachView(view);
                    ViewHelper.setAlpha(view, 1 - progress);
                }

            if (progress >= 1) {
                mAnimating = false;
                if (mDisappearingViews != null) {
                    for (View view : mDisappearingViews)
                        if (mContentView == view.getParent())
                            mContentView.removeViewInLayout(view);
                    final ArrayList<View> disappearingViews = mDisappearingViews;
                    mDisappearingViews = null;
                    mContentView.invalidate();

                    // Alpha reset and pooling wait for the next loop, so the removed views are not
                    // reused in the same frame. The list view is kept out of the pool.
                    mContentView.post(new Runnable() {
                        public void run() {
                            for (View view : disappearingViews) {
                                ViewHelper.setAlpha(view, 1);
                                if (view != mChildTagsListView) {
                                    TagGridItem item = TagGridItem.getItem(view);
                                    if (item != null)
                                        mItemPool.add(item);
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * Rebinds every visible cell with no animation; a progress of -1 marks a plain layout.
         */
        public void reloadData() {
            layout(getScrollX(), getScrollY(), true, -1);
        }

        protected void addDisappearingView(View view) {
            mDisappearingViews.add(view);
            mContentView.detachView(view);
        }

        /**
         * Updates the column window from scroll offset l and binds, moves or recycles cells. The
         * four window edges are sorted and the intervals between them are walked. Two flags track
         * whether an interval lies inside the new window and the old one. A progress below 0 means
         * no animation is running.
         */
        protected void layout(int l, int t, boolean reload, float progress) {
            int x1 = mX1, x2 = mX2;
            mX1 = Math.max(0, l / mGridItemWidth);
            // Example: cells 216 wide, 5 per row and l = 300 give mX1 = 1 and mX2 = ceil(1380 /
            // 216) = 7, so columns 1 to 6.
            mX2 = Math.max(0, (int) Math.ceil((double) (l + mGridItemWidth * mGridItemsInRow) / mGridItemWidth));
            Point listPoint = getListPoint();
            int listHeight = (listPoint.x >= 0) ? getListHeight() : 0;
            int newItemsInColumn = mTagGridState == TAG_GRID_STATE_SUGGEST ? 1 : mGridItemsInColumn;

            ArrayList<Pair<Integer, Boolean>> updatePoints = new ArrayList<>();
            updatePoints.add(Pair.create(mX1, true));
            updatePoints.add(Pair.create(mX2, true));
            updatePoints.add(Pair.create(x1, false));
            updatePoints.add(Pair.create(x2, false));
            Collections.sort(updatePoints, new Comparator<Pair<Integer, Boolean>>() {
                @Override
                public int compare(Pair<Integer, Boolean> a, Pair<Integer, Boolean> b) {
                    return a.first.compareTo(b.first);
                }
            });
            ArrayList<TagGridItem> removing = new ArrayList<>();
            // The walk runs upward from the lowest edge when the window's start moved lower (or,
            // with an equal start, its end did). Otherwise it runs downward from the highest edge.
            boolean increased = mX1 < x1 || (mX1 == x1 && mX2 < x2);
            int increment = increased ? 1 : -1;
            boolean newView = false;
            boolean oldView = false;

            for (int i = increased ? 0 : 3; increased && i < 3 || !increased && i > 0; i += increment) {
                Pair<Integer, Boolean> updatePoint = updatePoints.get(i);
                if (updatePoint.second) {
                    if (!newView)
                        newView = true;
                    else newView = false;
                } else {
                    if (!oldView)
                        oldView = true;
                    else oldView = false;
                }

                // Columns in neither window are skipped. Columns in both are skipped too unless
                // reloading or animating, since their cells are already in place.
                if (oldView == newView && (!newView || !reload && progress < 0))
                    continue;

                for (int x = increased ? updatePoint.first : updatePoint.first - 1;
                     x >= 0 && (increased && x < updatePoints.get(i + 1).first || !increased && x >= updatePoints.get(i - 1).first);
                     x += increment) {
                    for (int y = 0; y < mGridItemsInColumn; y++) {
                        Point point = new Point(x, y);
                        int page = point.x / mGridItemsInRow;
                        // Maps a cell to an item index page by page. Example: 5 per row, 3 rows, x
                        // = 7, y = 1 give page 1 and index 15 + 5 + 2 = 22. In the suggest state,
                        // one row per page gives index 7 for x = 7, y = 0.
                        int index = mGridItemsInRow * page * newItemsInColumn + point.y * mGridItemsInRow + point.x - mGridItemsInRow * page;
                        if (newView && index < getItemCount() && y < newItemsInColumn) {
                            TagGridItem item = mMatrix.get(point);
                            // Binding is needed for a newly shown column, for a reload, or for a
                            // cell not yet in mMatrix.
                            boolean needsBind = !oldView || reload || item == null;
                            // Cells come first from those released earlier in this pass, then from
                            // the pool. One is inflated only when both are empty.
                            if (item == null) {
                                item = removing.size() > 0 ? removing.remove(removing.size() - 1) : null;
                                if (item == null) {
                                    item = mItemPool.size() > 0 ? mItemPool.remove(mItemPool.size() - 1) : null;
                                    if (item == null) {
                                        item = (TagGridItem) onCreateViewHolder(mTagGridView, TAG_GRID_ITEM_TYPE_CARD);
                                        item.view.setLayoutParams(new LayoutParams());
                                    }
                                }
                            }
                            if (needsBind) {
                                onBindViewHolder(item, index);
                                item.view.measure(View.MeasureSpec.makeMeasureSpec(mGridItemWidth, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mGridItemHeight, MeasureSpec.EXACTLY));
                                mMatrix.put(point, item);
                            }

                            // The stored point lets a tap record where its parent cell sits.
                            LayoutParams layoutParams = (LayoutParams) item.view.getLayoutParams();
                            layoutParams.width = mGridItemWidth;
                            layoutParams.height = mGridItemHeight;
                            layoutParams.type = TAG_GRID_ITEM_TYPE_CARD;
                            layoutParams.point = point;
                            if (item.view.getParent() == null)
                                mContentView.addView(item.view);

                            int newHeight = 0;
                            // Cells on the list's page, at or below its row, are pushed down by
                            // the list height. The push grows with progress when opening from the
                            // parents state and shrinks when closing from the children state;
                            // otherwise it is full or zero.
                            if (listPoint.x >= 0 && listPoint.x <= point.x && listPoint.x + mGridItemsInRow > point.x && listPoint.y <= point.y) {
                                if (mTagGridState == TAG_GRID_STATE_SHOW_CHILDREN) {
                                    newHeight = (int) (listHeight * (progress >= 0 && mTagGridOldState == TAG_GRID_STATE_SHOW_PARENTS ? progress : 1));
                                } else {
                                    newHeight = (int) (listHeight * (progress >= 0 && mTagGridOldState == TAG_GRID_STATE_SHOW_CHILDREN ? 1 - progress : 0));
                                }
                            }
                            int top = mGridItemHeight * point.y + newHeight;
                            int left = mGridItemWidth * point.x;

                            // Cells that are already bound and placed are not laid out again.
                            if (needsBind || item.view.getTop() != top || item.view.getLeft() != left)
                                item.view.layout(left, top, left + mGridItemWidth, top + mGridItemHeight);
                        } else {
                            // Columns outside the new window, past the last item, or below the
                            // rows used in this state release their cell.
                            TagGridItem item = mMatrix.remove(point);
                            if (item != null)
                                removing.add(item);
                        }
                    }
                }
            }

            // Cells not reused above leave the content view and go to the pool.
            for (int i = removing.size() - 1; i >= 0; i--) {
                TagGridItem item = removing.get(i);
                mContentView.removeViewInLayout(item.view);
                mItemPool.add(item);
            }

            // The list is shown only in the children state, and only while its first column is
            // inside the window.
            if (mTagGridState == TAG_GRID_STATE_SHOW_CHILDREN && listPoint.x >= 0
                    && listPoint.x >= mX1 && listPoint.x < mX2) {
                if (getChildTagsListView().getParent() != mContentView) {
                    if (!(mChildTagsListView.getLayoutParams() instanceof LayoutParams))
                        mChildTagsListView.setLayoutParams(new LayoutParams());
                    mChildTagsListView.measure(View.MeasureSpec.makeMeasureSpec(mGridItemWidth * mGridItemsInRow, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(listHeight, MeasureSpec.EXACTLY));
                    mContentView.addView(mChildTagsListView);
                }
                // Its frame is set only outside an animation; during one it keeps its place and
                // only fades.
                if (progress <= 0 || progress >= 1) {
                    LayoutParams layoutParams = (LayoutParams) mChildTagsListView.getLayoutParams();
                    layoutParams.width = mGridItemWidth * mGridItemsInRow;
                    layoutParams.height = listHeight;
                    layoutParams.type = TAG_GRID_ITEM_TYPE_LIST;
                    layoutParams.point = listPoint;
                    mChildTagsListView.layout(mGridItemWidth * listPoint.x, mGridItemHeight * listPoint.y,
                            mGridItemWidth * (listPoint.x + mGridItemsInRow), mGridItemHeight * listPoint.y + listHeight);
                }
                // Fades in with progress when the children state is newly entered; a plain layout
                // shows it fully.
                if (mTagGridOldState != TAG_GRID_STATE_SHOW_CHILDREN)
                    ViewHelper.setAlpha(mChildTagsListView, progress >= 0 ? progress : 1);
            } else if (mChildTagsListView != null && mChildTagsListView.getParent() != null && progress < 0)
                mContentView.removeViewInLayout(mChildTagsListView);

            mContentView.invalidate();
        }

        /**
         * Any scroll while children are shown closes the list back to the parent pages. Otherwise
         * the window is updated, and a scroll not caused by dragging or snapping stamps
         * mLastScrollTime.
         */
        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (mTagGridState == TAG_GRID_STATE_SHOW_CHILDREN)
                setTagGridState(TAG_GRID_STATE_SHOW_PARENTS, true);
            else {
                layout(l, t, false, -1);
                if (!mDragging && !mSelfScrolling)
                    mLastScrollTime = ZenDate.getMillis();
            }
        }

        public void onStateChanged() {
            mOnPageChangedListener.onPageChanged(0, getPagesCount());
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent ev) {
            boolean result = super.onTouchEvent(ev);
            int action = ev.getAction();
            // Drag state brackets each touch. Lifting or cancelling schedules the page snap.
            if (action == MotionEvent.ACTION_DOWN)
                mDragging = true;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mDragging = false;
                scheduleScrollCheck();
            }
            return result;
        }

        /**
         * Only one snap check is pending at a time.
         */
        protected void scheduleScrollCheck() {
            removeCallbacks(mScrollChecker);
            postDelayed(mScrollChecker, SCROLL_CHECK_INTERVAL);
        }

        /**
         * Snaps to the nearest page once scrolling has settled, rechecking every 50 ms while a
         * fling is still moving. Example: a page width of 1080 and scrollX 700 round to page 1.
         * The target is clamped to the last page, and the listener is called only when the page
         * changes.
         */
        private final Runnable mScrollChecker = new Runnable() {
            @Override
            public void run() {
                if (mDragging || mSelfScrolling)
                    return;
                long time = ZenDate.getMillis();
                if (time - mLastScrollTime >= SCROLL_CHECK_INTERVAL) {
                    int page = (int) Math.round((double) getScrollX() / (mGridItemWidth * mGridItemsInRow));
                    int pages = getPagesCount();
                    mSelfScrolling = true;
                    smoothScrollTo(Math.min(page, pages - 1) * mGridItemWidth * mGridItemsInRow, 0);
                    mSelfScrolling = false;
                    if (mLastPage != page) {
                        mOnPageChangedListener.onPageChanged(page, pages);
                        mLastPage = page;
                    }
                } else {
                    scheduleScrollCheck();
                }
            }
        };

        /**
         * In the suggest state the count is the selected tags plus enough suggestions to fill the
         * row but one. When the row is already overfilled, it still adds one suggestion if any
         * exist, and none when exactly one slot is left. One more cell follows for "more" or
         * "plus". Example at 5 per row: 2 selected with 4 suggestions give 2 + 2 + 1 = 5; 6
         * selected give 6 + 1 + 1 = 8, spilling onto a second page.
         */
        protected int getItemCount() {
            int count;
            if (mTagGridState == TAG_GRID_STATE_SUGGEST) {
                count = mSelectedTagIds.size();
                if (count != mGridItemsInRow - 1)
                    count += Math.min(Math.max(1, mGridItemsInRow - 1 - count), mSuggestedTagIds.size());
            } else count = mTags != null ? mTags.size() : 0;
            return count + 1;
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new TagGridItem(ZenUtils.inflateLayout(R.layout.tag_grid_item, viewGroup));
        }

        /**
         * Binds the tag at position, or the trailing cell: "more" in the suggest state, "plus"
         * otherwise. It also installs the click handler that toggles selection.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            boolean more = mTagGridState == TAG_GRID_STATE_SUGGEST && position == getItemCount() - 1;
            boolean plus = mTagGridState != TAG_GRID_STATE_SUGGEST && position == getItemCount() - 1;
            TagGridItem holder = (TagGridItem) viewHolder;
            Tag tag = more || plus ? null : getCategory(position);
            if (tag != null) {
                holder.setTag(tag);
                // In the parents state a selected child shows how many of its siblings are also
                // selected. Example: Cafe and Groceries under Food, both selected, show "Cafe +
                // 1".
                if (mSelectedTagIds.contains(tag.id)) {
                    if (tag.getParent() != null && mTagGridState == TAG_GRID_STATE_SHOW_PARENTS) {
                        int count = 0;
                        for (Tag child : tag.getParent().getChildTag())
                            if (mSelectedTagIds.contains(child.id))
                                count++;
                        if (count - 1 > 0) {
                            holder.titleLabel.setText(tag.title + " + " + (count - 1));
                        }
                    }
                }
                // Allows one line when the title is up to 30% wider than the space, two lines
                // otherwise. Example: 250 over 200 gives 1.25, so one line; 300 over 200 gives
                // 1.5, so two lines.
                float wText = holder.titleLabel.getPaint().measureText(holder.titleLabel.getText().toString());
                float wAll = mGridItemWidth - holder.titleLabel.getPaddingRight() - holder.titleLabel.getPaddingRight();
                float size = wText / wAll;
                if (size > 1 && size < 1.3)
                    holder.titleLabel.setMaxLines(1);
                else
                    holder.titleLabel.setMaxLines(2);
                holder.titleLabel.invalidate();
            } else {
                holder.setIcon(-1);
            }

            // Selection is read from the id set, so a reused cell drops any earlier highlight.
            holder.setSelected(tag != null && mSelectedTagIds.contains(tag.id));
            // A click toggles selection for tag cells and keeps the split rows, suggestions, grid
            // slots and grid state in step. "More" opens the parent pages, and "plus" runs the
            // external listener.
            holder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    Tag tag = more || plus ? null : holder.getTag();
                    if (more)
                        setTagGridState(TAG_GRID_STATE_SHOW_PARENTS, true);
                    else if (plus && mOnAddTagClickListener != null)
                        mOnAddTagClickListener.run();
                    if (tag != null) {
                        boolean isSelected = !mSelectedTagIds.contains(tag.id);
                        int oldMode = mTagGridState;
                        // parent is set only when the tag's parent has children in the grid.
                        Tag parent = tag.parent != null && mTagsChildren.containsKey(tag.parent) ? Profile.getTag(tag.parent) : null;
                        holder.setSelected(isSelected);
                        // Selecting appends a split row for the tag.
                        if (isSelected) {
                            mSelectedTagIds.add(tag.id);
                            setSplitTag(tag, mSplitView.getChildCount(), false);

                            if (oldMode == TAG_GRID_STATE_SUGGEST) {
                                mSuggestedTagIds.remove(tag.id);
                            } else if (oldMode == TAG_GRID_STATE_SHOW_PARENTS) {
                                // In the parents state, tapping a child opens its siblings and
                                // tapping a parent opens its children. The state change is posted
                                // so it runs after this click.
                                mChildTags = null;
                                if (tag.parent != null)
                                    mChildTags = mTagsChildren.get(tag.parent);
                                if (mChildTags == null)
                                    mChildTags = mTagsChildren.get(tag.id);

                                if (mChildTags != null) {
                                    mParentTag = tag;
                                    mParentTagPoint = new Point(((LayoutParams) holder.view.getLayoutParams()).point);
                                    mParentTagPosition = position;
                                    mParentTagHolder = holder;
                                    mSplitViewContainer.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setTagGridState(TAG_GRID_STATE_SHOW_CHILDREN, true);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Deselecting outside the suggest state removes the split rows of all
                            // siblings. When only one row is left, its tag is cleared instead of
                            // removing it.
                            mSelectedTagIds.remove(tag.id);
                            if (tag.getParent() != null && mTagGridState != TAG_GRID_STATE_SUGGEST) {
                                ArrayList<View> toRemove = new ArrayList<>();
                                int splitViewChildCount = mSplitView.getChildCount();
                                for (int i = 0; i < splitViewChildCount; i++) {
                                    if (getSplitItem(i).tag != null && tag.getParent().getChildTagId().contains(getSplitItem(i).tag.id)) {
                                        toRemove.add(mSplitView.getChildAt(i));
                                    }
                                }

                                for (View view : toRemove) {
                                    if (mSplitView.getChildCount() == 1) {
                                        getSplitItem(0).setTag(null);
                                    } else {
                                        mSplitView.removeView(view);
                                    }
                                }
                            }
                            // Removes the tag's own split row, if there is one.
                            setSplitTag(tag, -1, false);

                            // In the suggest state the deselected tag moves to the front of the
                            // suggestions so it stays in the row. In the page states its slot goes
                            // back to the parent.
                            if (oldMode == TAG_GRID_STATE_SUGGEST) {
                                mSuggestedTagIds.remove(tag.id);
                                LinkedHashSet<String> suggestedTagIds = new LinkedHashSet<String>();
                                suggestedTagIds.add(tag.id);
                                suggestedTagIds.addAll(mSuggestedTagIds);
                                mSuggestedTagIds = suggestedTagIds;
                            } else if (parent != null) {
                                mTags.set(position, parent);
                                holder.setTag(parent);
                            }
                        }

                        // The tag's children drop out of the selection, and outside the suggest
                        // state so do all children of its parent.
                        for (Tag child : tag.getChildTag())
                            mSelectedTagIds.remove(child.id);

                        if (tag.getParent() != null && mTagGridState != TAG_GRID_STATE_SUGGEST)
                            for (Tag child : tag.getParent().getChildTag())
                                mSelectedTagIds.remove(child.id);

                        mChildTagsListView.invalidateViews();

                        // A toggle in the suggest state forces a suggestion reload and, for a
                        // child with a parent in the grid, marks mTags for re-substitution. A
                        // toggle in the children state returns to the parent pages after the
                        // click.
                        if (oldMode == TAG_GRID_STATE_SUGGEST) {
                            if (parent != null)
                                mTagsReordered = true;
                            suggestTags(true);
                        } else if (oldMode == TAG_GRID_STATE_SHOW_CHILDREN) {
                            mSplitViewContainer.post(new Runnable() {
                                @Override
                                public void run() {
                                    setTagGridState(TAG_GRID_STATE_SHOW_PARENTS, true);
                                }
                            });
                        }
                    }
                }
            });
            // Special cells get a full background circle. Tag cells clear it, because a reused
            // cell may have been a special cell.
            if (more || plus) {
                if (more) {
                    holder.shortTitleLabel.setText("...");
                    holder.titleLabel.setText(R.string.editTransaction_openTagChoice);
                } else {
                    holder.setIcon(R.drawable.plus_math);
                    holder.shortTitleLabel.setText(null);
                    holder.titleLabel.setText(null);
                }

                holder.backPieView.setEndAngle(2 * Math.PI);
                holder.backPieView.setInnerRadius(0, false, false);
                holder.backPieView.setColor(ZenUtils.getColor(R.color.background));
                holder.pieView.setColor(ZenUtils.getColor(R.color.separator));
            } else {
                holder.backPieView.setEndAngle(0);
                holder.backPieView.setColor(ZenUtils.getColor(android.R.color.transparent));
            }
            holder.backPieView.clearCache();
            holder.backPieView.invalidate();
        }

        /**
         * In the suggest state, positions run through the selected ids, then the suggested ids,
         * then the trailing cell, which gives null. Example: selected [A, B] and suggested [C, D]
         * make position 3 give D. In the other states it indexes mTags.
         */
        Tag getCategory(int position) {
            Tag tag;
            if (mTagGridState == TAG_GRID_STATE_SUGGEST) {
                if (position < getItemCount() - 1) {
                    Iterator<String> it;
                    if (position >= mSelectedTagIds.size()) {
                        position -= mSelectedTagIds.size();
                        it = mSuggestedTagIds.iterator();
                    } else it = mSelectedTagIds.iterator();
                    for (int i = 0; i < position; i++)
                        it.next();
                    String id = it.next();
                    tag = id == null ? null : Profile.getTag(id);
                } else tag = null;
            } else {
                if (position < mTags.size())
                    tag = mTags.get(position);
                else tag = null;
            }
            return tag;
        }

        /**
         * Carries a cell's grid point and whether it is a card or the list. The no-argument form
         * uses the cell size.
         */
        private class LayoutParams extends ViewGroup.LayoutParams {
            public int type;
            public Point point;

            public LayoutParams() {
                super(mGridItemWidth, mGridItemHeight);
            }

            public LayoutParams(int width, int height, int type, Point point) {
                super(width, height);
                this.type = type;
                this.point = point;
            }

        }

        /**
         * Container for every cell and for the list. It measures to all pages and leaves placement
         * to TagGridView.layout.
         */
        private class ContentView extends ViewGroup {

            public ContentView(Context context) {
                super(context);
            }

            /**
             * Detaching keeps a fading view out of the child list without a full removal, so
             * attachView can bring it back.
             */
            public void detachView(View view) {
                detachViewFromParent(view);
            }

            public void attachView(View view) {
                attachViewToParent(view, getChildCount(), view.getLayoutParams());
            }


            /**
             * Width is all pages side by side; height is three rows plus the list height, in every
             * state. Example: 8 items at 5 per row in the suggest state give 2 pages, so 10 cells
             * wide.
             */
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int itemCount = getItemCount();
                int page = (int) Math.ceil((double) itemCount / ((mTagGridState == TAG_GRID_STATE_SUGGEST ? 1 : mGridItemsInColumn) * mGridItemsInRow));
                int h = mGridItemHeight * mGridItemsInColumn + getListHeight();
                setMeasuredDimension(mGridItemWidth * mGridItemsInRow * page, h);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                // Plain layouts re-run the windowing. During a state animation, layoutAnimated
                // places the views instead.
                if (!mAnimating)
                    TagGridView.this.layout(TagGridView.this.getScrollX(), TagGridView.this.getScrollY(), false, -1);
            }

        }

    }

    /**
     * Builds the inline child-tag list on first use. The check icon toggles one child on its own,
     * so several children can be selected. Tapping the row picks only that child and closes the
     * list. Both paths keep the parent's grid cell, its slot in mTags and the split rows in step.
     */
    private ListView getChildTagsListView() {
        if (mChildTagsListView == null) {
            mChildTagsListView = (ListView) ZenUtils.inflateLayout(R.layout.list_view, mTagGridView);
            mChildTagsListView.setPadding(0, ZenUtils.applyDimension(4), 0, ZenUtils.applyDimension(4));
            mChildTagsAdapter = new BaseAdapter() {

                @Override
                public int getCount() {
                    return mChildTags == null ? 0 : mChildTags.size();
                }

                @Override
                public void notifyDataSetChanged() {
                    super.notifyDataSetChanged();
                }

                @Override
                public Object getItem(int index) {
                    return null;
                }

                @Override
                public long getItemId(int index) {
                    return 0;
                }


                @Override
                public View getView(final int position, View view, ViewGroup parent) {
                    // A new row view is inflated on every call, and the passed-in view is not
                    // reused.
                    final ChildTagItemViewHolder holder = new ChildTagItemViewHolder(parent);
                    holder.imageView.setColorFilter(ContextCompat.getColor(ZenUtils.getCurrentContext(), R.color.gray_cc));
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Tag tag = mChildTags.get(position);
                            // Unchecking the child shown in the parent cell moves the cell to the
                            // first still-selected sibling. If none is left, the cell shows the
                            // parent, which then becomes selected.
                            if (mSelectedTagIds.contains(tag.id)) {
                                mSelectedTagIds.remove(tag.id);
                                if (mParentTag.equals(tag)) {
                                    mParentTag = tag.getParent();
                                    for (Tag child : mChildTags) {
                                        if (mSelectedTagIds.contains(child.id)) {
                                            mParentTag = child;
                                            break;
                                        }
                                    }
                                    mSelectedTagIds.add(mParentTag.id);
                                    mTags.set(mParentTagPosition, mParentTag);
                                    mTagGridView.onBindViewHolder(mParentTagHolder, mParentTagPosition);
                                    mParentTagHolder.view.measure(View.MeasureSpec.makeMeasureSpec(mGridItemWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mGridItemHeight, View.MeasureSpec.EXACTLY));
                                    mParentTagHolder.view.layout(mParentTagHolder.view.getLeft(), mParentTagHolder.view.getTop(), mParentTagHolder.view.getRight(), mParentTagHolder.view.getBottom());
                                }
                            } else {
                                // Checking a child while the cell still shows the parent replaces
                                // the parent with this child, both in the selection and in the
                                // cell.
                                if (!mChildTags.contains(mParentTag))
                                    mSelectedTagIds.remove(mParentTag.id);
                                mSelectedTagIds.add(tag.id);
                                if (!mChildTags.contains(mParentTag)) {
                                    mParentTag = tag;
                                    mTags.set(mParentTagPosition, tag);
                                    mTagGridView.onBindViewHolder(mParentTagHolder, mParentTagPosition);
                                    mParentTagHolder.view.measure(View.MeasureSpec.makeMeasureSpec(mGridItemWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mGridItemHeight, View.MeasureSpec.EXACTLY));
                                    mParentTagHolder.view.layout(mParentTagHolder.view.getLeft(), mParentTagHolder.view.getTop(), mParentTagHolder.view.getRight(), mParentTagHolder.view.getBottom());
                                }
                            }
                            // A last split row that holds the parent is dropped, since a child now
                            // takes its place.
                            if (tag.getParent() != null && getSplitItem(mSplitView.getChildCount() - 1).tag != null
                                    && getSplitItem(mSplitView.getChildCount() - 1).tag.id.equals(tag.getParent().id)
                                    )
                                mSplitView.removeView(getSplitItem(mSplitView.getChildCount() - 1).view);
                            // An unchecked child loses its split row, and a parent row is appended
                            // if the parent became selected. A checked child gets a row appended.
                            if (!mSelectedTagIds.contains(tag.id)) {
                                setSplitTag(tag, -1, false);
                                if (mSelectedTagIds.contains(tag.getParent().id))
                                    setSplitTag(tag.getParent(), mSplitView.getChildCount(), false);
                            } else
                                setSplitTag(tag, mSplitView.getChildCount(), false);
                            // The parent cell's title counts the other checked children.
                            int count = 0;
                            for (Tag child : mChildTags)
                                if (mSelectedTagIds.contains(child.id))
                                    count++;
                            if (count - 1 > 0)
                                mParentTagHolder.titleLabel.setText(mParentTag.title + " + " + String.valueOf(count - 1));
                            else mParentTagHolder.titleLabel.setText(mParentTag.title);
                            // The icon tint is refreshed through runOnMainThread: a white multiply
                            // filter when checked, gray otherwise.
                            DalreTra.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSelectedTagIds.contains(mChildTags.get(position).id))
                                        holder.imageView.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
                                    else
                                        holder.imageView.setColorFilter(ContextCompat.getColor(ZenUtils.getCurrentContext(), R.color.gray_cc));
                                }
                            });
                        }
                    });
                    holder.textLabel.setText(mChildTags.get(position).title);
                    // Separators appear only above the first row and below the last.
                    holder.topSeparator.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                    holder.separator.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
                    return holder.view;
                }
            };

            mChildTagsListView.setAdapter(mChildTagsAdapter);
            // A row tap clears the tag's children, its siblings and the cell's tag, then selects
            // the tapped child. It retags the last split row with that child, shows it in the cell
            // and returns to the parent pages.
            mChildTagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Tag tag = mChildTags.get(position);
                    for (Tag child : tag.getChildTag())
                        mSelectedTagIds.remove(child.id);
                    if (tag.getParent() != null) {
                        for (Tag child : tag.getParent().getChildTag())
                            mSelectedTagIds.remove(child.id);
                    }
                    mSelectedTagIds.remove(mParentTag.id);
                    mSelectedTagIds.add(tag.id);
                    setSplitTag(tag, mSplitView.getChildCount() - 1, false);
                    mParentTag = tag;
                    mTags.set(mParentTagPosition, tag);
                    mTagGridView.onBindViewHolder(mParentTagHolder, mParentTagPosition);
                    mParentTagHolder.view.measure(View.MeasureSpec.makeMeasureSpec(mGridItemWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mGridItemHeight, View.MeasureSpec.EXACTLY));
                    mParentTagHolder.view.layout(mParentTagHolder.view.getLeft(), mParentTagHolder.view.getTop(), mParentTagHolder.view.getRight(), mParentTagHolder.view.getBottom());
                    setTagGridState(TAG_GRID_STATE_SHOW_PARENTS, true);
                }

            });
        }
        return mChildTagsListView;
    }

    /**
     * Holder for one child-tag row, inflated into the list.
     */
    private static class ChildTagItemViewHolder {
        public View view;
        public TextView textLabel;
        public ImageView imageView;
        public View topSeparator;
        public View separator;

        ChildTagItemViewHolder(ViewGroup parent) {
            view = ZenUtils.inflateLayout(getLayout(), parent);
            fillFields();
        }

        protected int getLayout() {
            return R.layout.child_tag_list_item;
        }

        protected void fillFields() {
            textLabel = (TextView) view.findViewById(R.id.text_label);
            imageView = (ImageView) view.findViewById(R.id.icon_image);
            topSeparator = view.findViewById(R.id.top_separator);
            separator = view.findViewById(R.id.separator);
        }
    }

    /**
     * Suggestion request that also tells onSuggestResult whether to rebind the grid even when
     * suggestions did not change.
     */
    protected static class SuggestParams extends SuggestBuilder.Data {
        public boolean reload;
    }

    /**
     * Receives the current page and the page count for the pager dots.
     */
    private interface OnPageChangedListener {
        @MainThread
        void onPageChanged(int page, int count);
    }
}
