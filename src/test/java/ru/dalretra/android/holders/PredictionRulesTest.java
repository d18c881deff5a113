/*
 * Plain rule tests of the spending-limit card's calculations, with no screen involved. Settings
 * with a fixed 3000 sum are built by settings(). calculate() passes an outcome, today's part of it
 * and its flexible part, with everything else zero, through PredictionViewHolder's mapper, and
 * formats the rest and today's allowance to two decimals. Period start and end rules are checked
 * through the Companion methods.
 */
package ru.dalretra.android.holders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import ru.dalretra.android.fragments.EditSumForPeriodChallengeFragment;
import ru.dalretra.android.support.ZenDate;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PredictionRulesTest {

    static Date day(String date) throws Exception {
        // Parses a calendar day in yyyy-MM-dd form into a Date.
        return new Date(ZenDate.parse(date, "yyyy-MM-dd"));
    }

    static EditSumForPeriodChallengeFragment.Settings settings(String start, String interval, int count, String method, boolean flexibleOnly) throws Exception {
        EditSumForPeriodChallengeFragment.Settings settings = new EditSumForPeriodChallengeFragment.Settings();
        // Every test period shares 3000.
        settings.sum = new BigDecimal(3000);
        settings.startDate = day(start);
        settings.interval = interval;
        settings.count = count;
        settings.method = method;
        settings.flexibleOnly = flexibleOnly;
        return settings;
    }

    /** rest and today's allowance of a period with outcome (of it today, of it flexible), nothing planned. */
    static String calculate(EditSumForPeriodChallengeFragment.Settings settings, String date, int outcome, int today, int flexible) throws Exception {
        BigDecimal z = BigDecimal.ZERO;
        // Arguments are positional: outcome first, today's part second, flexible part eleventh,
        // all the others zero, then the settings, the date and null.
        PredictionViewHolder.CalculatedData data = new PredictionViewHolder.CalculatedDataMapper().call(new PredictionViewHolder.OutcomeData(
                new BigDecimal(outcome), new BigDecimal(today), z, z, z, z, z, z, z, z, new BigDecimal(flexible), z, z, z,
                settings, day(date), null));
        // Rest and today's allowance, both rounded half up to two decimals and joined by a space,
        // for example "2200.00 200.00".
        return data.getRest().setScale(2, RoundingMode.HALF_UP) + " " + data.getRestToday().setScale(2, RoundingMode.HALF_UP);
    }

    @Test
    public void aPeriodRollsOnByWholeIntervalsAndItsSumIsSharedOverItsDays() throws Exception {
        // a month from the 15th, inclusive end; a past period rolls on to the one holding the date
        EditSumForPeriodChallengeFragment.Settings month = settings("2024-01-15", ZenDate.INTERVAL_MONTH, 1, "cumulative", false);
        // A date past a later start of the monthly cycle rolls to that start.
        assertEquals(day("2024-03-15"), PredictionViewHolder.Companion.getCurrentStartDate(month, day("2024-03-20")));
        // A date one day before a cycle start still belongs to the previous period.
        assertEquals(day("2024-02-15"), PredictionViewHolder.Companion.getCurrentStartDate(month, day("2024-03-14")));
        // The end is inclusive: one month from the start, less one day.
        assertEquals(day("2024-03-14"), PredictionViewHolder.Companion.getEndDate(day("2024-02-15"), ZenDate.INTERVAL_MONTH, 1, null));

        // 30 days from 1 March, on the 10th: cumulative 3000 × 10/30 − 800 spent; rest 3000 − 800
        EditSumForPeriodChallengeFragment.Settings days = settings("2024-03-01", ZenDate.INTERVAL_DAY, 30, "cumulative", false);
        // The 10th is day 10 of 30, so 1000 is allowed so far; after 800 spent, 200 is left today.
        assertEquals("2200.00 200.00", calculate(days, "2024-03-10", 800, 0, 0));
        // only flexible spending counts: 1000 − 300
        days.flexibleOnly = true;
        // Only the 300 flexible part is counted, for both the rest and the allowance.
        assertEquals("2700.00 700.00", calculate(days, "2024-03-10", 800, 0, 300));
        // average: (3000 − 1000 + 100 spent today) / 21 days left = 100, less today's 100
        days.flexibleOnly = false;
        days.method = "average";
        // Days left count today as well: the 10th to the 30th is 21.
        assertEquals("2000.00 0.00", calculate(days, "2024-03-10", 1000, 100, 0));
    }
}
