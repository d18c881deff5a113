/*
 * Robolectric test of the 50/20/30 budget card, from its unset state through its settings screen
 * to the shares it shows. The budget settings are reached through the intent the card starts. A
 * share total other than 100 is refused. A valid save stores both the percent shares and the fixed
 * income as the total income budget. The card then splits that income into required and flexible
 * money and shows the flexible rest for the day, the month and the week.
 */
package ru.dalretra.android.holders.budget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.activities.WidgetSettingsActivity;
import ru.dalretra.android.holders.Dashboard;
import ru.dalretra.android.tableobjects.Budget;
import ru.dalretra.android.tableobjects.Challenge;
import ru.dalretra.android.tableobjects.ObjectTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class RequiredOutcomeViewHolderTest {

    @Test
    public void theBudgetCardIsSetUpOnItsSettingsScreenAndSharesTheMonthsIncome() throws Exception {
        MainActivity main = Dashboard.open();
        Dashboard.op(Dashboard.cash(), "0", "1000", new Date(), null); // no tag: required
        // Cafe is saved as not required, so this 1000 counts as flexible spending.
        Dashboard.op(Dashboard.cash(), "0", "1000", new Date(), Dashboard.tag("Cafe", false));
        View card = Dashboard.card(main, RequiredOutcomeViewHolder.class).itemView;
        Dashboard.settle();
        // Before any settings are saved, the card shows its zero state.
        assertEquals(View.VISIBLE, card.findViewById(R.id.zero_state_layout).getVisibility());

        card.findViewById(R.id.set_widget_button).performClick();
        Intent intent = Dashboard.started(main, WidgetSettingsActivity.class);
        assertEquals("50/20/30", intent.getStringExtra(WidgetSettingsActivity.EXTRA_WIDGET_TYPE));
        Activity settings = RunApp.start(intent);
        Dashboard.settle();
        // the default shares; 50 + 30 + 30 is refused
        assertEquals("30", text(settings, R.id.flexible_value));
        type(settings, R.id.savings_value, "30");
        shadowOf(settings).clickMenuItem(R.id.save_item);
        assertEquals(settings.getString(R.string.challenge_invalidPercentsSum), ShadowToast.getTextOfLatestToast());
        // The screen stays open after the refusal.
        assertFalse(settings.isFinishing());

        // 50 + 30 + 20 = 100 is accepted.
        type(settings, R.id.savings_value, "20");
        type(settings, R.id.fixed_income_value, "30000");
        shadowOf(settings).clickMenuItem(R.id.save_item);
        Dashboard.settle();
        assertTrue(settings.isFinishing());
        Challenge challenge = ObjectTable.findFirstWithPredicate(Challenge.class, "type = ?", new String[]{"50/20/30"});
        // Spaces are stripped first, so only the keys and values are compared.
        assertEquals("{\"fixed\":50,\"flexible\":30,\"savings\":20}", challenge.settings.replace(" ", ""));
        // compareTo ignores scale, so a stored 30000.00 still equals 30000.
        assertEquals(0, new BigDecimal("30000").compareTo(Budget.getTotalIncomeBudget().income));

        // income 30 000: required 50 % = 15 000 less 1 000, flexible 30 % = 9 000 of which 1 000 spent today
        assertEquals(View.VISIBLE, card.findViewById(R.id.widget_layout).getVisibility());
        assertEquals("+30 000 ₽", Dashboard.text(card, R.id.balance_income));
        assertEquals("14 000 ₽", Dashboard.text(card, R.id.required_rest));
        // Matches the required rest 14 000 out of 15 000, which is 93.3, shown as 93.
        assertEquals(93, ((android.widget.ProgressBar) card.findViewById(R.id.progress_bar)).getProgress());
        // today: 9 000 / 16 days left = 562.50, less 1 000 → nothing left
        assertEquals("0 ₽", Dashboard.text(card, R.id.available));
        // month: 9 000 − 1 000
        card.findViewById(R.id.month_button).performClick();
        // The month view shows the whole flexible share less the 1000 spent.
        assertEquals("8 000 ₽", Dashboard.text(card, R.id.available));
        // week (14-20 Dec): 9 000 / 18 days to the month's end × 7 − 1 000
        card.findViewById(R.id.week_button).performClick();
        // 9000 / 18 × 7 = 3500, less 1000 gives 2500.
        assertEquals("2 500 ₽", Dashboard.text(card, R.id.available));
    }

    /**
     * Reads a field's current text on the settings screen.
     */
    static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
