/*
 * Opens the dashboard through the Dashboard helper and checks its cards. The first test enters the
 * settings mode, hides one card, drags another to the top and saves, then checks the shown order,
 * the hidden card and the order string kept in settings; it then unchecks a card and leaves with
 * Back, expecting the saved layout back. The second test records an operation while the dashboard
 * is open and expects the calendar card to update in place.
 */
package ru.dalretra.android.fragments;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.holders.ChartCalendarViewHolder;
import ru.dalretra.android.holders.Dashboard;
import ru.dalretra.android.holders.OverExpenditureViewHolder;
import ru.dalretra.android.holders.PredictionViewHolder;
import ru.dalretra.android.holders.budget.RequiredOutcomeViewHolder;
import ru.dalretra.android.holders.budget.SavingsWidgetViewHolder;
import ru.dalretra.android.support.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class DashboardFragmentTest {

    @Test
    public void theDashboardShowsItsCardsAndKeepsTheOrderAndVisibilitySavedInItsSettingsMode() throws Exception {
        MainActivity activity = Dashboard.open();
        RecyclerView cards = Dashboard.cards(activity);
        // Five cards by default, the required-outcome card first and the over-expenditure card
        // last.
        assertEquals(5, cards.getChildCount());
        assertTrue(cards.getChildViewHolder(cards.getChildAt(0)) instanceof RequiredOutcomeViewHolder);
        assertTrue(cards.getChildViewHolder(cards.getChildAt(4)) instanceof OverExpenditureViewHolder);

        // settings mode: the extra toolbar with Save, every card with its check box
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings_item));
        Dashboard.settle();
        assertEquals(View.VISIBLE, activity.getExtraToolbar().getVisibility());
        // Child 3 is the calendar card; its visibility check box shows only in the settings mode.
        CheckBox visible = (CheckBox) cards.getChildAt(3).findViewById(R.id.dashboard_card_visible);
        assertEquals(View.VISIBLE, visible.getVisibility());
        visible.performClick(); // hides the calendar
        // a long press drags the savings card (position 2) to the top
        ItemTouchHelper.Callback drag = Dashboard.fragmentAdapter(activity).getTouchHelperCallback();
        assertTrue(drag.isLongPressDragEnabled());
        drag.onMove(cards, cards.findViewHolderForAdapterPosition(2), cards.findViewHolderForAdapterPosition(0));
        // Save sits on the extra toolbar, so it is triggered through that toolbar's menu.
        activity.getExtraToolbar().getMenu().performIdentifierAction(R.id.save_item, 0);
        Dashboard.settle();

        // Leaving the settings mode makes the extra toolbar INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.getExtraToolbar().getVisibility());
        // Four cards remain with the calendar hidden; savings now leads and the rest shift down by
        // one.
        assertEquals(4, cards.getChildCount());
        assertTrue(cards.getChildViewHolder(cards.getChildAt(0)) instanceof SavingsWidgetViewHolder);
        assertTrue(cards.getChildViewHolder(cards.getChildAt(1)) instanceof RequiredOutcomeViewHolder);
        assertNull(Dashboard.card(activity, ChartCalendarViewHolder.class));
        // The stored order still lists five ids: moving the third card to the front of 1,2,3,4,5
        // gives 3,1,2,4,5, and the hidden calendar keeps its slot.
        assertEquals("3,1,2,4,5", DalreTra.getSettings().getString("DASHBOARD_WIDGETS_ORDER", null));

        // a card left in the settings mode without Save comes back as it was
        shadowOf(activity).clickMenuItem(R.id.settings_item);
        // After settling, the card at position 1, the required-outcome card, has its check box
        // cleared.
        Dashboard.settle();
        ((CheckBox) cards.getChildAt(1).findViewById(R.id.dashboard_card_visible)).performClick();
        activity.onBackPressed(); // back leaves the settings mode without saving
        Dashboard.settle();
        // The cleared check box was discarded, so the same four cards remain in the saved order.
        assertEquals(4, cards.getChildCount());
        assertTrue(cards.getChildViewHolder(cards.getChildAt(1)) instanceof RequiredOutcomeViewHolder);
    }

    @Test
    public void aSavedOperationReloadsTheCardsOnScreen() throws Exception {
        MainActivity activity = Dashboard.open();
        View calendar = Dashboard.card(activity, ChartCalendarViewHolder.class).itemView;
        // The first day of the calendar starts at −0 ₽.
        assertEquals("−0 ₽", Dashboard.text(calendar, R.id.day_outcome_1));
        // Records 300 from the cash account dated now; after settling, the same calendar view
        // shows −300 ₽ without the dashboard being reopened.
        Dashboard.op(Dashboard.cash(), "0", "300", new Date(), null);
        Dashboard.settle();
        assertEquals("−300 ₽", Dashboard.text(calendar, R.id.day_outcome_1));
    }
}
