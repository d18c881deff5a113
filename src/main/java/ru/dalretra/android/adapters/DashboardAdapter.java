/*
 * mCards holds every known widget once, in the stored order, and updateItems derives mItems, the
 * list the RecyclerView shows. Drags reorder both lists, while check boxes change visibility
 * directly on the Card objects. Each widget id doubles as the view type, so one holder class is
 * created per widget and loads its data as soon as it is created. Holders are resumed and paused
 * as they attach and detach, and also when setVisible changes. Only saveSettings writes to
 * storage; loadSettings rebuilds mCards from storage when the adapter is built and when the normal
 * mode returns.
 */
package ru.dalretra.android.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.holders.ChartCalendarViewHolder;
import ru.dalretra.android.holders.OverExpenditureViewHolder;
import ru.dalretra.android.holders.PredictionViewHolder;
import ru.dalretra.android.holders.RecyclerViewHolder;
import ru.dalretra.android.holders.budget.RequiredOutcomeViewHolder;
import ru.dalretra.android.holders.budget.SavingsWidgetViewHolder;
import ru.dalretra.android.support.ZenUtils;

/**
 * Cards of the dashboard, one per widget. In the normal mode (getMode() true) only the visible
 * cards are listed. In the settings mode every card is listed with a check box for its
 * visibility, and a long press drags a card to a new place. Order and visibility are stored by
 * saveSettings; leaving the settings mode without saving restores the stored ones.
 */
public class DashboardAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    // The ids are the view types, the stable ids and the ids reported as rendered widgets.
    private static final int WIDGET_REQUIRED_OUTCOME = 1;
    private static final int WIDGET_PREDICTION = 2;
    private static final int WIDGET_SAVINGS = 3;
    private static final int WIDGET_CHART_CALENDAR = 4;
    private static final int WIDGET_OVER_EXPENDITURE = 5;

    /**
     * Default order. Widgets missing from the stored order are appended in this order, visible.
     */
    private static final int[] WIDGETS = {
            WIDGET_REQUIRED_OUTCOME,
            WIDGET_PREDICTION,
            WIDGET_SAVINGS,
            WIDGET_CHART_CALENDAR,
            WIDGET_OVER_EXPENDITURE,
    };

    /**
     * The order is stored as comma-separated ids, for example "3,1,2,4,5"; the hidden widgets are
     * stored as a string set of ids, for example {"1"}.
     */
    private static final String SETTINGS_WIDGETS_ORDER = "DASHBOARD_WIDGETS_ORDER";
    private static final String SETTINGS_HIDDEN_WIDGETS = "DASHBOARD_HIDDEN_WIDGETS";

    /**
     * Every known widget, each once, in the current order; the check boxes write into these
     * objects directly.
     */
    private final ArrayList<Card> mCards = new ArrayList<>();
    /**
     * The rows shown: all of mCards in the settings mode, only the visible cards in the normal
     * mode; updateItems rebuilds it.
     */
    private final ArrayList<Card> mItems = new ArrayList<>();
    /**
     * Every holder created for the current RecyclerView, attached or not; reloadData reloads all
     * of them.
     */
    private final Set<RecyclerViewHolder> mHolders = new HashSet<>();
    /**
     * Holders whose views are attached to the window; only these follow setVisible.
     */
    private final Set<RecyclerViewHolder> mAttachedHolders = new HashSet<>();
    private boolean mMode = true;
    private boolean mVisible;

    private final ItemTouchHelper.Callback mTouchHelperCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Vertical dragging is allowed only in the settings mode, and the swipe flags are
            // always zero.
            return makeMovementFlags(mMode ? 0 : ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return !mMode;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            // Removing and then inserting at the target index moves a single card; for example,
            // moving from 0 to 2 turns A,B,C into B,C,A.
            mItems.add(to, mItems.remove(from));
            // In the settings mode every card is listed, so the list is the new order.
            mCards.clear();
            mCards.addAll(mItems);
            notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // never called: no swipe direction is enabled
        }
    };

    public DashboardAdapter() {
        // Stable ids are the widget ids, which stay unique because addCard rejects duplicates.
        setHasStableIds(true);
        loadSettings();
        updateItems();
    }

    /**
     * A new RecyclerView (the fragment's view was rebuilt) gets new cards.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        // Holders of the previous RecyclerView are forgotten, so reloadData and setVisible no
        // longer reach them.
        mHolders.clear();
        mAttachedHolders.clear();
        recyclerView.setAdapter(this);
    }

    public ItemTouchHelper.Callback getTouchHelperCallback() {
        return mTouchHelperCallback;
    }

    /**
     * True in the normal mode, false in the settings mode.
     */
    public boolean getMode() {
        return mMode;
    }

    public void toggleMode() {
        mMode = !mMode;
        // Going back to the normal mode rereads the stored order and visibility, which drops
        // unsaved drags and check box changes. Entering the settings mode keeps mCards as they
        // are.
        if (mMode) {
            loadSettings();
        }
        updateItems();
    }

    /**
     * Cards on screen are resumed while the dashboard is visible and paused otherwise.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
        // Only attached holders are told; a holder attached later reads mVisible in
        // onViewAttachedToWindow.
        for (RecyclerViewHolder holder : mAttachedHolders) {
            if (visible) {
                holder.onResume();
            } else {
                holder.onPause();
            }
        }
    }

    public void saveSettings() {
        StringBuilder order = new StringBuilder();
        Set<String> hidden = new HashSet<>();
        // Iterates mCards rather than mItems, so hidden cards keep their place in the stored
        // order.
        for (Card card : mCards) {
            if (order.length() > 0)
                order.append(',');
            order.append(card.id);
            if (!card.visible)
                hidden.add(String.valueOf(card.id));
        }
        // apply updates the in-memory settings at once and writes them to disk in the background.
        DalreTra.getSettings().edit()
                .putString(SETTINGS_WIDGETS_ORDER, order.toString())
                .putStringSet(SETTINGS_HIDDEN_WIDGETS, hidden)
                .apply();
    }

    public void reloadData() {
        for (RecyclerViewHolder holder : mHolders) {
            reloadHolder(holder);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the widget id, so a recycled holder is only ever reused for the same
        // widget.
        return mItems.get(position).id;
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).id;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup card = (ViewGroup) ZenUtils.inflateLayout(R.layout.dashboard_card, parent);
        RecyclerViewHolder holder;
        switch (viewType) {
            case WIDGET_REQUIRED_OUTCOME:
                holder = new RequiredOutcomeViewHolder(card, R.id.dashboard_card_container);
                break;
            case WIDGET_PREDICTION:
                holder = new PredictionViewHolder(card, R.id.dashboard_card_container);
                break;
            case WIDGET_SAVINGS:
                holder = new SavingsWidgetViewHolder(card, R.id.dashboard_card_container);
                break;
            case WIDGET_CHART_CALENDAR:
                holder = new ChartCalendarViewHolder(card, R.id.dashboard_card_container);
                break;
            // addCard admits only ids from WIDGETS, so the only type that reaches this branch is
            // WIDGET_OVER_EXPENDITURE.
            default:
                holder = new OverExpenditureViewHolder(card, R.id.dashboard_card_container);
                break;
        }
        // A holder is given an activity only when the parent's context is one.
        if (parent.getContext() instanceof Activity) {
            holder.setActivity((Activity) parent.getContext());
        }
        mHolders.add(holder);
        // SavingsWidgetViewHolder starts its load itself.
        if (!(holder instanceof SavingsWidgetViewHolder)) {
            reloadHolder(holder);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        final Card card = mItems.get(position);
        final View container = holder.itemView.findViewById(R.id.dashboard_card_container);
        CheckBox visibleCheckBox = (CheckBox) holder.itemView.findViewById(R.id.dashboard_card_visible);

        // A recycled view still carries the previous card's listener, and setChecked would fire it
        // and change that card, so the listener is detached first.
        visibleCheckBox.setOnCheckedChangeListener(null);
        visibleCheckBox.setChecked(card.visible);
        visibleCheckBox.setVisibility(mMode ? View.GONE : View.VISIBLE);
        visibleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                card.visible = isChecked;
                container.setAlpha(isChecked ? 1.0f : 0.4f);
            }
        });
        // Every card listed in the normal mode is visible and shown at full opacity; in the
        // settings mode, hidden cards are dimmed to 0.4, matching the check box listener.
        container.setAlpha(mMode || card.visible ? 1.0f : 0.4f);

        // Rendered widgets are reported only in the normal mode, where the card really is part of
        // the dashboard.
        if (mMode && holder.itemView.getContext() instanceof MainActivity) {
            ((MainActivity) holder.itemView.getContext()).addRenderedWidget(card.id);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerViewHolder holder) {
        mAttachedHolders.add(holder);
        // A card that attaches while the dashboard is hidden stays paused until setVisible(true).
        if (mVisible) {
            holder.onResume();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerViewHolder holder) {
        mAttachedHolders.remove(holder);
        // A detached card is paused whatever mVisible is.
        holder.onPause();
    }

    private static void reloadHolder(RecyclerViewHolder holder) {
        // Each widget holder class declares its own reloadData, so the holder is cast to its
        // class; a holder of any other class is left alone.
        if (holder instanceof RequiredOutcomeViewHolder) {
            ((RequiredOutcomeViewHolder) holder).reloadData();
        } else if (holder instanceof PredictionViewHolder) {
            ((PredictionViewHolder) holder).reloadData();
        } else if (holder instanceof SavingsWidgetViewHolder) {
            ((SavingsWidgetViewHolder) holder).reloadData();
        } else if (holder instanceof ChartCalendarViewHolder) {
            ((ChartCalendarViewHolder) holder).reloadData();
        } else if (holder instanceof OverExpenditureViewHolder) {
            ((OverExpenditureViewHolder) holder).reloadData();
        }
    }

    /**
     * Reads the stored order and hidden set.
     */
    private void loadSettings() {
        SharedPreferences settings = DalreTra.getSettings();
        String order = settings.getString(SETTINGS_WIDGETS_ORDER, null);
        // A missing hidden set means every widget is visible.
        Set<String> hidden = settings.getStringSet(SETTINGS_HIDDEN_WIDGETS, Collections.<String>emptySet());

        mCards.clear();
        if (order != null && order.length() > 0) {
            // For example, order "3,1" with hidden {"1"} gives card 3 visible and card 1 hidden;
            // the loop below then appends 2, 4 and 5, all visible.
            for (String id : order.split(",")) {
                addCard(Integer.parseInt(id), hidden);
            }
        }
        // Adds the widgets that are absent from the stored order; those already listed are skipped
        // in addCard.
        for (int id : WIDGETS) {
            addCard(id, hidden);
        }
    }

    /**
     * Ignores ids that are already listed or belong to no widget.
     */
    private void addCard(int id, Set<String> hidden) {
        boolean known = false;
        for (int widget : WIDGETS) {
            // known turns true if the id matches any widget, then false if a card already has it,
            // so id 9 or a second 3 adds nothing.
            known |= widget == id;
        }
        for (Card card : mCards) {
            known &= card.id != id;
        }
        if (known) {
            mCards.add(new Card(id, !hidden.contains(String.valueOf(id))));
        }
    }

    private void updateItems() {
        mItems.clear();
        for (Card card : mCards) {
            // In the settings mode every card passes.
            if (!mMode || card.visible) {
                mItems.add(card);
            }
        }
        // A full refresh, because the filter can add or drop rows anywhere in the list.
        notifyDataSetChanged();
    }

    private static class Card {
        final int id;
        boolean visible;

        Card(int id, boolean visible) {
            this.id = id;
            this.visible = visible;
        }
    }
}
