/*
 * Robolectric test of the spending-limit card, from its unset state through its settings screen to
 * the figures it shows. The intent the card starts is read back with Dashboard.started() and run
 * as its own activity. Saving without a sum is refused with a toast. Saving a monthly 3000 stores
 * a challenge, and the card then shows the rest and a cumulative allowance, with expected values
 * computed from today's calendar.
 */
package ru.dalretra.android.holders;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.activities.WidgetSettingsActivity;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Challenge;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.widget.DatePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class PredictionViewHolderTest {

    @Test
    public void theSpendingLimitCardIsSetUpOnItsSettingsScreenAndSharesTheSumOverTheMonth() throws Exception {
        MainActivity main = Dashboard.open();
        // 50 spent today; every figure below is reduced by it.
        Dashboard.op(Dashboard.cash(), "0", "50", new Date(), null);
        View card = Dashboard.card(main, PredictionViewHolder.class).itemView;
        Dashboard.settle();
        // Before any settings are saved, the card shows its excess message.
        assertEquals(View.VISIBLE, card.findViewById(R.id.excess_message).getVisibility());

        card.findViewById(R.id.excess_message).performClick();
        Intent intent = Dashboard.started(main, WidgetSettingsActivity.class);
        assertEquals("sum_for_period", intent.getStringExtra(WidgetSettingsActivity.EXTRA_WIDGET_TYPE));
        // Robolectric does not start activities by itself, so the recorded intent is launched by
        // hand.
        Activity settings = RunApp.start(intent);
        Dashboard.settle();
        // Saving with an empty sum is refused, and the error shows as a toast.
        shadowOf(settings).clickMenuItem(R.id.save_item); // no sum
        assertEquals(settings.getString(R.string.editChallenge_sum_input_error), ShadowToast.getTextOfLatestToast());
        ((EditText) settings.findViewById(R.id.sum)).setText("3000");
        // The period starts on the first day of this month, so the day of the month counts the
        // days that have passed.
        Date monthStart = ZenDate.getFirstDayOfMonth(new Date());
        ((DatePicker) settings.findViewById(R.id.start_date)).setDate(monthStart);
        ((ru.dalretra.android.widget.Spinner<?>) settings.findViewById(R.id.interval)).setSelection(1); // month
        ((EditText) settings.findViewById(R.id.offset)).setText("1");
        // Interval 1 is the month, with a count of 1, so the period is the whole month.
        shadowOf(settings).clickMenuItem(R.id.save_item);
        Dashboard.settle();
        assertTrue(settings.isFinishing());
        Challenge challenge = ObjectTable.findFirstWithPredicate(Challenge.class, "type = ?", new String[]{"sum_for_period"});
        // The sum-for-period challenge is stored with its type as its id.
        assertEquals("sum_for_period", challenge.id);
        assertTrue(challenge.settings, challenge.settings.contains("\"interval\":\"month\""));

        // cumulative: 3 000 × (days past, today included) / (days of the month) − 50 spent
        Calendar today = Calendar.getInstance();
        int days = today.getActualMaximum(Calendar.DAY_OF_MONTH);
        int past = today.get(Calendar.DAY_OF_MONTH);
        assertEquals(View.VISIBLE, card.findViewById(R.id.container).getVisibility());
        // Available is the whole 3000 less the 50 spent.
        assertEquals("2 950 ₽", Dashboard.text(card, R.id.available_label));
        // For example, on the 10th of a 31-day month: 3000 × 10 / 31 = 967.7, rounded to 968, less
        // 50 gives 918, with the thousands separator shown as a space.
        assertEquals(String.format("%,d ₽", Math.round(3000.0 * past / days) - 50).replace(',', ' '),
                Dashboard.text(card, R.id.free_money_label));
        // The title starts with the days left including today; on the 10th of a 31-day month, 31 −
        // 10 + 1 = 22.
        assertTrue(Dashboard.text(card, R.id.title_label).startsWith((days - past + 1) + " "));
    }
}
