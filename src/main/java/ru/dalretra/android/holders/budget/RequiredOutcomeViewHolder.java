/*
 * Shows a budget card that splits the month's income into required spending, flexible spending and
 * savings, and draws a layered boat picture whose scene follows the numbers and whose layers shift
 * with the phone's tilt. reloadData loads settings and budget figures on a background thread,
 * getViewObject turns them into ready-made strings, icons and scene codes, and displayData binds
 * them on the main thread. After that, the day, week and month buttons switch between the
 * precomputed values through updateWidgetView. The chosen tab is kept both in app settings and in
 * mActiveTab, which the timeline click listener also reads. onResume registers motion sensors and
 * onPause unregisters them; each reading becomes a rotation matrix, the first one after a start or
 * pause is stored as a reference, and tilt away from it becomes horizontal offsets of the image
 * layers.
 */
package ru.dalretra.android.holders.budget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.helpshift.support.Support;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.activities.WidgetSettingsActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.TimelineFragment;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.tableobjects.User;
import ru.dalretra.android.widget.TextView;

public class RequiredOutcomeViewHolder extends BaseBudgetWidgetViewHolder implements SensorEventListener {

    /**
     * Scene codes pick one of three drawable sets in setScene, and SCENE_2 also switches the
     * progress bar and settings icon colours. getViewObject gives 0 when at least 0.01 is left, 1
     * when money is left but the week or month comparison it makes comes out lower, and 2
     * otherwise.
     */
    private static final int SCENE_0 = 0;
    private static final int SCENE_1 = 1;
    private static final int SCENE_2 = 2;
    /**
     * Preferences key for the last chosen tab; getActiveTabFromSettings reads it with -1 marking a
     * missing value.
     */
    private static final String SETTINGS_REQUIRED_OUTCOME_WIDGET_TAB = "SETTINGS_REQUIRED_OUTCOME_WIDGET_TAB";

    /**
     * Tab indices stored under the key above and compared against mActiveTab. The ternaries in
     * updateWidgetView treat any value other than 0 or 1 as the month tab.
     */
    private static final int TAB_TODAY = 0;
    private static final int TAB_WEEK = 1;
    private static final int TAB_MONTH = 2;

    /**
     * Passed to OnOutcomeClickListener to choose which transaction filter the timeline opens with.
     */
    private static final int OUTCOME_REQUIRED = 0;
    private static final int OUTCOME_UNREQUIRED = 1;
    private static final int OUTCOME_SAVINGS = 2;
    private static final int INCOME_BALANCE = 3;

    private final ImageView mWidgetSettings;
    private final TextView mAvailableLabel;
    private final TextView mAvailable;
    private final TextView mLimit;
    private final TextView mBalanceIncome;
    private final TextView mLimitToday;
    private final TextView mLimitWeek;
    private final TextView mLimitMonth;
    private final TextView mRequiredRest;
    private final TextView mRequiredLimit;
    private final TextView mSavings;
    private final TextView mSavingsLimit;
    private final ProgressBar mProgressBar;
    private final ImageView mRequiredIcon;
    private final ImageView mSavingsIcon;
    private final View mTodayButton;
    private final View mWeekButton;
    private final View mMonthButton;
    private final ImageView mBoatBoat;
    private final ImageView mBoatFarLands;
    private final ImageView mBoatLandSea;
    private final ImageView mBoatSky;
    private final ImageView mBoatSkyColor;
    private final View mWidgetLayout;
    private final View mZeroStateLayout;

    /**
     * Tab shown now. displayData and updateWidgetView set it, and OnOutcomeClickListener reads it
     * at click time to narrow the flexible spending filter.
     */
    private int mActiveTab;

    /**
     * Inflates the widget layout into the container found inside the card, caches its views and
     * wires the click handlers. Data arrives later through reloadData.
     */
    public RequiredOutcomeViewHolder(ViewGroup parentCard, int containerId) {
        super(parentCard);

        ViewGroup parent = parentCard.findViewById(containerId);
        View requiredOutcome = ZenUtils.inflateLayout(R.layout.widget_required_outcome, parent);
        parent.addView(requiredOutcome);

        mWidgetSettings = requiredOutcome.findViewById(R.id.widget_settings);
        mAvailableLabel = requiredOutcome.findViewById(R.id.available_label);
        mAvailable = requiredOutcome.findViewById(R.id.available);
        mLimit = requiredOutcome.findViewById(R.id.limit);
        mBalanceIncome = requiredOutcome.findViewById(R.id.balance_income);
        mLimitToday = requiredOutcome.findViewById(R.id.limit_today);
        mLimitWeek = requiredOutcome.findViewById(R.id.limit_week);
        mLimitMonth = requiredOutcome.findViewById(R.id.limit_month);
        mRequiredRest = requiredOutcome.findViewById(R.id.required_rest);
        mRequiredLimit = requiredOutcome.findViewById(R.id.required_limit);
        mSavings = requiredOutcome.findViewById(R.id.savings);
        mSavingsLimit = requiredOutcome.findViewById(R.id.savings_limit);
        mProgressBar = requiredOutcome.findViewById(R.id.progress_bar);
        mRequiredIcon = requiredOutcome.findViewById(R.id.required_icon);
        mSavingsIcon = requiredOutcome.findViewById(R.id.savings_icon);
        mTodayButton = requiredOutcome.findViewById(R.id.today_button);
        mWeekButton = requiredOutcome.findViewById(R.id.week_button);
        mMonthButton = requiredOutcome.findViewById(R.id.month_button);
        mBoatBoat = requiredOutcome.findViewById(R.id.boat_boat);
        mBoatFarLands = requiredOutcome.findViewById(R.id.boat_far_lands);
        mBoatLandSea = requiredOutcome.findViewById(R.id.boat_land_sea);
        mBoatSky = requiredOutcome.findViewById(R.id.boat_sky);
        mBoatSkyColor = requiredOutcome.findViewById(R.id.boat_sky_color);
        mWidgetLayout = requiredOutcome.findViewById(R.id.widget_layout);
        mZeroStateLayout = requiredOutcome.findViewById(R.id.zero_state_layout);

        // One listener is shared by the settings icon, the zero-state settings icon and the set-up
        // button, so all three open the same settings screen with the same widget type extra.
        View.OnClickListener widgetSettingsListener = view -> {
            Intent intent = new Intent(DalreTra.getCurrentActivity(), WidgetSettingsActivity.class);
            intent.putExtra("EXTRA_WIDGET_TYPE", "50/20/30");
            DalreTra.getCurrentActivity().startActivity(intent);
        };
        mWidgetSettings.setOnClickListener(widgetSettingsListener);
        requiredOutcome.findViewById(R.id.widget_settings_zero_state).setOnClickListener(widgetSettingsListener);
        requiredOutcome.findViewById(R.id.set_widget_button).setOnClickListener(widgetSettingsListener);

        View infoButton = requiredOutcome.findViewById(R.id.info_button);
        infoButton.setOnClickListener(view -> {
            // The help call runs only on API 14 or higher; the button is also hidden below that
            // level just after this listener.
            if(Build.VERSION.SDK_INT >= 14)
                Support.showSingleFAQ(getActivity(),"16");
        });
        infoButton.setVisibility(Build.VERSION.SDK_INT < 14 ? View.GONE : View.VISIBLE);

        // Tapping the required block, savings block, background picture or income sum opens the
        // timeline filtered to that kind of money.
        requiredOutcome.findViewById(R.id.required_layout).setOnClickListener(new OnOutcomeClickListener(OUTCOME_REQUIRED));
        requiredOutcome.findViewById(R.id.savings_layout).setOnClickListener(new OnOutcomeClickListener(OUTCOME_SAVINGS));
        requiredOutcome.findViewById(R.id.background_image).setOnClickListener(new OnOutcomeClickListener(OUTCOME_UNREQUIRED));
        requiredOutcome.findViewById(R.id.balance_income).setOnClickListener(new OnOutcomeClickListener(INCOME_BALANCE));

        {
            // Enlarges the last three characters of the zero-state text by 1.2 and colours them.
            // The string must hold at least three characters, otherwise the span start is negative
            // and setSpan throws.
            Spannable textSpannable = new SpannableString(ZenUtils.getString(R.string.required_outcome_zero_state_required_text));
            int startSymbolRequired = textSpannable.length() - 3;
            int endSymbolRequired = startSymbolRequired + 3;
            textSpannable.setSpan(new RelativeSizeSpan(1.2f), startSymbolRequired, endSymbolRequired, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textSpannable.setSpan(new ForegroundColorSpan(ZenUtils.getColor(R.color.required_outcome_zero_state_orange)), startSymbolRequired, endSymbolRequired, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) requiredOutcome.findViewById(R.id.zero_state_required)).setText(textSpannable);
        }

        {
            // Same styling as the block above, with the purple colour for the flexible spending
            // text.
            Spannable textSpannable = new SpannableString(ZenUtils.getString(R.string.required_outcome_zero_state_unrequired_text));
            int startSymbolRequired = textSpannable.length() - 3;
            int endSymbolRequired = startSymbolRequired + 3;
            textSpannable.setSpan(new RelativeSizeSpan(1.2f), startSymbolRequired, endSymbolRequired, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textSpannable.setSpan(new ForegroundColorSpan(ZenUtils.getColor(R.color.required_outcome_zero_state_purple)), startSymbolRequired, endSymbolRequired, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) requiredOutcome.findViewById(R.id.zero_state_unrequired)).setText(textSpannable);
        }

        {
            // Same styling again, with green for the savings text.
            Spannable textSpannable = new SpannableString(ZenUtils.getString(R.string.required_outcome_zero_state_savings_text));
            int startSymbolRequired = textSpannable.length() - 3;
            int endSymbolRequired = startSymbolRequired + 3;
            textSpannable.setSpan(new RelativeSizeSpan(1.2f), startSymbolRequired, endSymbolRequired, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textSpannable.setSpan(new ForegroundColorSpan(ZenUtils.getColor(R.color.required_outcome_zero_state_green)), startSymbolRequired, endSymbolRequired, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) requiredOutcome.findViewById(R.id.zero_state_savings)).setText(textSpannable);
        }
    }

    /**
     * The zero state and the data layout are mutually exclusive; exactly one is visible after each
     * call.
     */
    private void showZeroState(boolean show) {
        mZeroStateLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mWidgetLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads on a background thread and posts every view change to the main thread. The data layout
     * appears only when settings exist, fetchData returns data for the user's currency and today,
     * and calculateLimits gives non-null limits; any break in that chain falls through to the zero
     * state.
     */
    public void reloadData() {
        DalreTra.runInBackground(() -> {
            BudgetSettings budgetSettings = getBudgetSettings(WorkWithDataBase.getDb());
            if(budgetSettings != null) {
                User user = Profile.getUser();
                // A logged-in user is a precondition here. With assertions disabled, a null user
                // fails on the next line with a NullPointerException instead.
                assert user != null;
                BudgetData budgetData = fetchData(user.currency, new Date());

                if(budgetData != null) {
                    // Limits depend only on the flexible share, while rests use both the flexible
                    // and fixed shares.
                    LimitsData limitsData = budgetData.calculateLimits(budgetSettings.flexible);
                    RestsData restsData = budgetData.calculateRests(budgetSettings.flexible, budgetSettings.fixed);

                    if (limitsData != null) {
                        // The view object is built entirely off the main thread, so the UI lambda
                        // only assigns ready values.
                        ViewObject viewObject = getViewObject(budgetData, limitsData, restsData, budgetSettings);
                        DalreTra.runOnMainThread(() -> {
                            displayData(viewObject);
                            showZeroState(false);
                        });
                        // Returning here skips the zero-state post below, so success and failure
                        // never both reach the UI.
                        return;
                    }
                }
            }
            DalreTra.runOnMainThread(() -> showZeroState(true));
        });
    }

    /**
     * Must run on the main thread. Binds the tab-independent values first, then rebinds the three
     * tab buttons to this viewObject so later clicks show the current numbers without reloading.
     */
    private void displayData(ViewObject viewObject) {
        mProgressBar.setProgress(viewObject.progress);
        mRequiredRest.setText(viewObject.requiredRest);
        mRequiredLimit.setText(viewObject.requiredLimit);
        mSavings.setText(viewObject.savings);
        mSavingsLimit.setText(viewObject.savingsLimit);
        mBalanceIncome.setText(viewObject.balanceIncome);

        mLimitToday.setText(viewObject.limitToday);
        mLimitWeek.setText(viewObject.limitWeek);
        mLimitMonth.setText(viewObject.limitMonth);

        mSavingsIcon.setImageResource(viewObject.savingsImageRes);
        mRequiredIcon.setImageResource(viewObject.requiredImageRes);

        mLimit.setText(viewObject.limit);
        mAvailableLabel.setText(viewObject.availableLabel);

        // Set before the button highlighting below, which reads it.
        mActiveTab = viewObject.activeTab;

        setScene(viewObject.scene);
        mLimit.setVisibility(viewObject.limitVisibility ? View.VISIBLE : View.GONE);

        activateButton(mActiveTab == TAB_TODAY, mTodayButton);
        activateButton(mActiveTab == TAB_WEEK, mWeekButton);
        activateButton(mActiveTab == TAB_MONTH, mMonthButton);
        ((TextView)((ViewGroup) mWeekButton).getChildAt(0)).setText(getWeekButtonTitle());
        ((TextView)((ViewGroup) mMonthButton).getChildAt(0)).setText(ZenUtils.getStringArray(R.array.required_outcome_month_tab_title)[getCalendar().get(Calendar.MONTH)]);

        // Each tab click reuses the precomputed values in viewObject and reports an analytics
        // event named after the tab.
        mTodayButton.setOnClickListener(view -> {
            updateWidgetView(TAB_TODAY, viewObject);
            DalreTra.reportEvent("widget_502030", "clicked", "day");
        });
        mWeekButton.setOnClickListener(view -> {
            updateWidgetView(TAB_WEEK, viewObject);
            DalreTra.reportEvent("widget_502030", "clicked", "week");
        });
        mMonthButton.setOnClickListener(view -> {
            updateWidgetView(TAB_MONTH, viewObject);
            DalreTra.reportEvent("widget_502030", "clicked", "month");
        });
        // This final call overwrites the limit text, label, visibility, available sum and scene
        // with the stored tab's values, so the values set for those views above last only until
        // this point.
        updateWidgetView(viewObject.activeTab, viewObject);
    }

    /**
     * Switches all tab-dependent views at once and saves the tab. Because displayData calls it on
     * every reload, it also writes the tab to settings each time.
     */
    private void updateWidgetView(int activeTab, ViewObject viewObject) {
        mActiveTab = activeTab;
        saveActiveTabInSettings(activeTab);

        activateButton(activeTab == TAB_TODAY, mTodayButton);
        activateButton(activeTab == TAB_WEEK, mWeekButton);
        activateButton(activeTab == TAB_MONTH, mMonthButton);

        // The limit line is hidden when the tab's visibility flag is false. For today and week
        // that means the limit equals the rest; for month it means the flexible limit is not above
        // the rest.
        mLimit.setVisibility((activeTab == TAB_TODAY  ? !viewObject.todayLimitVisibility :
                                                    activeTab == TAB_WEEK ? !viewObject.weekLimitVisibility :
                                                                          !viewObject.monthLimitVisibility) ? View.GONE : View.VISIBLE);

        // Each ternary here and below picks the today, week or month field; any tab number other
        // than 0 or 1 falls to month.
        mAvailableLabel.setText(activeTab == TAB_TODAY  ? viewObject.todayAvailableLabel :
                                activeTab == TAB_WEEK ? viewObject.weekAvailableLabel : viewObject.monthAvailableLabel);

        mLimit.setText(activeTab == TAB_TODAY  ? viewObject.todayLimit :
                       activeTab == TAB_WEEK ? viewObject.weekLimit : viewObject.monthLimit);

        mAvailable.setText(activeTab == TAB_TODAY  ? viewObject.todayAvailable :
                           activeTab == TAB_WEEK ? viewObject.weekAvailable : viewObject.monthAvailable);

        setScene( activeTab == TAB_TODAY  ? viewObject.todayScene :
                  activeTab == TAB_WEEK ? viewObject.weekScene : viewObject.monthScene);
    }

    /**
     * Converts raw BigDecimal figures into display strings and codes. Rests below zero are shown
     * as zero, and every sum is rounded to three significant figures before formatting with the
     * user's instrument.
     */
    private RequiredOutcomeViewHolder.ViewObject getViewObject(BudgetData budgetData, LimitsData limitsData, RestsData restsData, BudgetSettings budgetSettings) {
        IncomeData incomeData = budgetData.getIncomeData();
        OutcomeData outcomeData = budgetData.getOutcomeData();
        SavingsData savingsData = budgetData.getSavingsData();

        BigDecimal income = incomeData.income;
        BigDecimal limitToday = limitsData.limitToday;
        BigDecimal limitWeek = limitsData.limitWeek;
        BigDecimal limitTillWeekend = limitsData.limitTillWeekend;
        BigDecimal limitMonth = limitsData.limitMonth;

        BigDecimal restWeek = restsData.restWeek;
        BigDecimal restToday = restsData.restDay;
        BigDecimal restMonth = restsData.rest;

        // Example: fixed 50 gives 50 / 100.0 = 0.5, so an income of 1000 yields a required limit
        // of 500. Savings and flexible limits are derived the same way from their own percentages.
        BigDecimal requiredLimit = income.multiply(new BigDecimal((float)(budgetSettings.fixed / 100.0)));

        // Positive means required spending still has room. Negative means it exceeded its share,
        // and it is shown as zero below.
        BigDecimal requiredRest = requiredLimit.subtract(outcomeData.outcomeRequired);
        BigDecimal savingsLimit = income.multiply(new BigDecimal((float)(budgetSettings.savings / 100.0)));
        BigDecimal unrequiredLimit = income.multiply(new BigDecimal((float)(budgetSettings.flexible / 100.0)));

        BigDecimal savings = savingsData.savings;

        User user = Profile.getUser();
        assert user != null;
        Instrument instrument = user.getInstrument();

        BigDecimal limitMonthDefault = limitsData.limitMonthDefault;

        // Share of income not yet spent on required or flexible outcomes, in percent. Example:
        // income 1000, required 500 and flexible 200 give (1000 − 200 − 500) × 100 / 1000 = 30.
        // The divide keeps the dividend's scale and uses rounding mode 1, which is ROUND_DOWN.
        int progress;
        // Zero income short-circuits to 0, so the division never gets a zero divisor.
        if(BigDecimal.ZERO.compareTo(income) == 0)
            progress = 0;
        else
            progress = income.subtract(outcomeData.outcomeUnrequired).subtract(outcomeData.outcomeRequired)
                .multiply(new BigDecimal(100)).divide(income, 1).intValue();

        ViewObject viewObject = new ViewObject();

        // Overspending gives negative percentages, so the value is clamped to the bar's 0 to 100
        // range.
        if(progress < 0)
            progress = 0;
        else if(progress > 100)
            progress = 100;
        viewObject.progress = progress;

        // A negative rest is floored to zero before rounding.
        viewObject.requiredRest = ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(BigDecimal.ZERO.compareTo(requiredRest) < 0 ? requiredRest : BigDecimal.ZERO, 3), BigDecimal.ZERO, instrument);
        viewObject.requiredLimit = ZenUtils.getString(R.string.required_outcome_from, ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(requiredLimit, 3), BigDecimal.ZERO, instrument));
        viewObject.savings = ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(savings, 3), BigDecimal.ZERO, instrument);
        viewObject.savingsLimit = ZenUtils.getString(R.string.required_outcome_from, ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(savingsLimit, 3), BigDecimal.ZERO, instrument), BigDecimal.ZERO, instrument);
        // Income is always shown with a plus sign in front.
        viewObject.balanceIncome = String.format("+%s", ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(income, 3), BigDecimal.ZERO, instrument));

        viewObject.limitToday = ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(restToday.signum() < 0 ? BigDecimal.ZERO : restToday, 3), BigDecimal.ZERO, instrument);
        viewObject.limitWeek = ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(restWeek.signum() < 0 ? BigDecimal.ZERO : restWeek, 3), BigDecimal.ZERO, instrument);
        viewObject.limitMonth = ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(restMonth.signum() < 0 ? BigDecimal.ZERO : restMonth, 3), BigDecimal.ZERO, instrument);

        // The day icon appears only for strictly positive amounts; zero or negative amounts show
        // the night icon.
        viewObject.savingsImageRes = BigDecimal.ZERO.compareTo(savings) < 0 ? R.drawable.day_icon : R.drawable.night_icon;
        viewObject.requiredImageRes = BigDecimal.ZERO.compareTo(requiredRest) < 0 ? R.drawable.day_icon : R.drawable.night_icon;

        // Reading the tab here may also write the default tab into settings.
        viewObject.activeTab = getActiveTabFromSettings();

        // The limit line shows only when the day rest differs from the day limit.
        viewObject.todayLimitVisibility = limitToday.compareTo(restToday) != 0;
        // A rest equal to the limit gives the can-spend text. Otherwise a rest of at least 0.01
        // gives the still-left text, and anything else, including negative and tiny positive
        // rests, gives nothing-to-spend. Example: limit 300 with rest 120 is still left; rest −5
        // is nothing to spend.
        viewObject.todayAvailableLabel = ZenUtils.getString(limitToday.compareTo(restToday) == 0 ? R.string.required_outcome_can_spand : new BigDecimal(0.01).compareTo(restToday.abs()) <=0 && BigDecimal.ZERO.compareTo(restToday) <= 0 ? R.string.required_outcome_still_left : R.string.required_outcome_nothing_to_spend);
        viewObject.todayLimit = ZenUtils.getString(R.string.required_outcome_from, ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(limitToday, 3), BigDecimal.ZERO, instrument));
        viewObject.todayAvailable = ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(restToday.signum() < 0 ? BigDecimal.ZERO : restToday, 3), BigDecimal.ZERO, instrument);
        // Scene 0 when the day rest is at least 0.01, otherwise scene 2.
        viewObject.todayScene = new BigDecimal(0.01).compareTo(restToday.abs()) <=0 && BigDecimal.ZERO.compareTo(restToday) < 0 ? SCENE_0 : SCENE_2;

        viewObject.weekLimitVisibility = limitWeek.compareTo(restWeek) != 0;
        viewObject.weekAvailableLabel = ZenUtils.getString(limitWeek.compareTo(restWeek) == 0 ? R.string.required_outcome_can_spand : new BigDecimal(0.01).compareTo(restWeek.abs()) <=0 && BigDecimal.ZERO.compareTo(restWeek) <= 0 ? R.string.required_outcome_still_left : R.string.required_outcome_nothing_to_spend);
        viewObject.weekLimit = ZenUtils.getString(R.string.required_outcome_from, ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(limitWeek, 3), BigDecimal.ZERO, instrument));
        viewObject.weekAvailable = ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(restWeek.signum() < 0 ? BigDecimal.ZERO : restWeek, 3), BigDecimal.ZERO, instrument);
        // The week adds a middle case: a rest of at least 0.01 that is below limitTillWeekend
        // gives scene 1. Example: with limitTillWeekend 500, rest 400 gives 1, rest 600 gives 0
        // and rest 0 gives 2.
        viewObject.weekScene = new BigDecimal(0.01).compareTo(restWeek.abs()) <=0 && BigDecimal.ZERO.compareTo(restWeek) < 0 ? restWeek.compareTo(limitTillWeekend) < 0 ? SCENE_1 : SCENE_0 : SCENE_2;

        // The month compares the rest against the flexible share of income, not against
        // limitMonth.
        viewObject.monthLimitVisibility = unrequiredLimit.compareTo(restMonth) > 0;
        viewObject.monthAvailableLabel = ZenUtils.getString(unrequiredLimit.compareTo(restMonth) == 0 ? R.string.required_outcome_can_spand : new BigDecimal(0.01).compareTo(restMonth.abs()) <=0 && BigDecimal.ZERO.compareTo(restMonth) <= 0 ? R.string.required_outcome_still_left : R.string.required_outcome_nothing_to_spend);
        viewObject.monthLimit = ZenUtils.getString(R.string.required_outcome_from, ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(unrequiredLimit, 3), BigDecimal.ZERO, instrument));
        viewObject.monthAvailable = ZenUtils.getFormattedSum(ZenUtils.roundToSignificantFigures(restMonth.signum() < 0 ? BigDecimal.ZERO : restMonth, 3), BigDecimal.ZERO, instrument);
        // For the month, scene 1 depends on limitMonth being below limitMonthDefault rather than
        // on the rest itself, provided the rest is at least 0.01.
        viewObject.monthScene = new BigDecimal(0.01).compareTo(restMonth.abs()) <=0 && BigDecimal.ZERO.compareTo(restMonth) < 0 ? limitMonth.compareTo(limitMonthDefault) < 0 ? SCENE_1 : SCENE_0 : SCENE_2;
        return viewObject;
    }

    /**
     * Swaps every layer drawable for the scene; any code other than 0 or 1 gets the scene 2 set.
     * The parallax is then reapplied because layer scale and offset depend on each drawable's
     * size: it uses the current rotation when a reference exists, and zero offset otherwise.
     */
    private void setScene(int scene) {
        mBoatSky.setImageResource( scene == SCENE_0 ? R.drawable.boat_sky : scene == SCENE_1 ? R.drawable.boat_sky_1 : R.drawable.boat_sky_2);
        mBoatFarLands.setImageResource(scene == SCENE_0 ? R.drawable.boat_far_lands : scene == SCENE_1 ? R.drawable.boat_far_lands_1 : R.drawable.boat_far_lands_2);
        mBoatLandSea.setImageResource(scene == SCENE_0 ? R.drawable.boat_land_sea : scene == SCENE_1 ? R.drawable.boat_land_sea_1 : R.drawable.boat_land_sea_2);
        mBoatBoat.setImageResource(scene == SCENE_0 ? R.drawable.boat_boat : scene == SCENE_1 ? R.drawable.boat_boat_1 : R.drawable.boat_boat_2);
        mBoatSkyColor.setImageResource(scene == SCENE_0 ? R.color.boat_background : scene == SCENE_1 ? R.color.boat_background_1 : R.color.boat_background_2);
        mProgressBar.setProgressDrawable(ZenUtils.getDrawable(scene == SCENE_2 ? R.drawable.widget_502030_progress_2 : R.drawable.widget_502030_progress));
        mWidgetSettings.setColorFilter(ZenUtils.getColor(scene == SCENE_2 ? R.color.boat_progressbar_progress_2 : R.color.boat_progressbar_progress));
        if(mTargeted)
            updateParallax();
        else
            updateParallax(0, 0);
    }

    /**
     * Builds the week tab title from the last day of the current week, or from the month's last
     * day when the week runs into the next month. The index is DAY_OF_WEEK − 1, so Sunday (1)
     * reads entry 0 and Saturday (7) reads entry 6; the array needs seven entries.
     */
    private String getWeekButtonTitle() {
        Calendar lastDateCalendar = Calendar.getInstance();
        lastDateCalendar.setTime(ZenDate.getLastDayOfWeek(getDate()));

        if(lastDateCalendar.get(Calendar.MONTH) != getCalendar().get(Calendar.MONTH))
            lastDateCalendar.setTime(ZenDate.getLastDayOfMonth(getDate()));

        return ZenUtils.getStringArray(R.array.required_outcome_till_month)[lastDateCalendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Expects a ViewGroup whose first two children are TextViews. The active button gets a red
     * background with white texts; an inactive one gets the plain background, a black title and
     * gray second text.
     */
    private void activateButton(boolean active, View button) {
        button.setBackgroundColor(ZenUtils.getColor(active ? R.color.red : R.color.background));
        ((TextView)((ViewGroup) button).getChildAt(0)).setTextColor(ZenUtils.getColor(active ? R.color.white : R.color.black));
        ((TextView)((ViewGroup) button).getChildAt(1)).setTextColor(ZenUtils.getColor(!active ? R.color.gray : R.color.white));
    }

    /**
     * A missing key gives -1, which is replaced by the today tab and written back so later reads
     * find a stored value.
     */
    private int getActiveTabFromSettings() {
        int tab = DalreTra.getSettings().getInt(SETTINGS_REQUIRED_OUTCOME_WIDGET_TAB, -1);
        if(tab < 0) {
            tab = TAB_TODAY;
            saveActiveTabInSettings(tab);
        }
        return tab;
    }

    /**
     * apply() writes to disk asynchronously, while the in-memory preferences hold the new value at
     * once.
     */
    private void saveActiveTabInSettings(int tab) {
        DalreTra.getSettings().edit().putInt(SETTINGS_REQUIRED_OUTCOME_WIDGET_TAB, tab).apply();
    }

    /**
     * Turns a tilt value x in [-1, 1] into layer offsets: sky 25, land and sea 20, far lands 15
     * and the boat 5 times delta. The boat moves by view translation rather than an image matrix.
     * Example: if applyDimension(10) returns 20, x = 0.5 gives delta = −1, so the sky is asked to
     * shift by −25.
     */
    @TargetApi(11)
    private void updateParallax(float x, float y) {
        float delta = -x * ZenUtils.applyDimension(10) / 10;

        updateImageView(mBoatSky, 25 * delta, 0);
        updateImageView(mBoatLandSea, 20 * delta, 0);
        updateImageView(mBoatFarLands, 15 * delta, 0);
        mBoatBoat.setTranslationX(5 * delta);
    }

    /**
     * Latest sensor readings; each is null until the first event of its kind and is cleared on
     * pause.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    private float[] mRotation;
    /**
     * 4×4 buffers for the current rotation, its remap to the screen rotation, and the reference
     * captured while mTargeted is false.
     */
    private float[] mRotationMatrix = new float[16];
    private float[] mOrientedRotationMatrix = new float[16];
    private float[] mTargetMatrix = new float[16];
    /**
     * True once a reference matrix is held; onPause clears it.
     */
    private boolean mTargeted;
    /**
     * Angle changes from getAngleChange (azimuth, pitch and roll, in radians), normalised in
     * place.
     */
    private float[] mTiltVector = new float[3];
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Sensor mGeomagneticSensor;

    /**
     * Needs both gravity and magnetic readings; until the other sensor has reported, nothing
     * moves.
     */
    private void updateParallax(float[] gravity, float[] geomagnetic) {
        if (gravity != null && geomagnetic != null) {
            SensorManager.getRotationMatrix(mRotationMatrix, null, gravity, geomagnetic);
            updateParallax();
        }
    }

    /**
     * Rotation vector path, where one sensor is enough to build the matrix.
     */
    private void updateParallax(float[] rotation) {
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, rotation);
        updateParallax();
    }

    /**
     * Reused by updateImageView for every layer instead of allocating one per sensor event.
     */
    private Matrix mImageMatrix = new Matrix();

    /**
     * The first call after a start or pause stores the current matrix as the reference and moves
     * nothing. Later calls measure the angle change from that reference in the screen's axes and
     * feed the normalised roll into the horizontal parallax.
     */
    private void updateParallax() {
        if (!mTargeted) {
            System.arraycopy(mRotationMatrix, 0, mTargetMatrix, 0, 16);
            mTargeted = true;
        } else {
            // Remapping by display rotation makes the measured roll follow the screen's horizontal
            // axis in landscape and upside-down orientations too.
            int display = ((WindowManager) ZenUtils.getCurrentContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            if(display == Surface.ROTATION_0)
                SensorManager.getAngleChange(mTiltVector, mRotationMatrix, mTargetMatrix);
            else
            {
                switch (display) {
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mOrientedRotationMatrix);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mOrientedRotationMatrix);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mOrientedRotationMatrix);
                        break;
                }
                SensorManager.getAngleChange(mTiltVector, mOrientedRotationMatrix, mTargetMatrix);
            }

            // normalize each angle to [-1, 1], reaching the bound at a tilt of pi/2
            for(int i = 0; i < mTiltVector.length; i++) {
                mTiltVector[i] = (float) (mTiltVector[i] / Math.PI);
                mTiltVector[i] *= 2;
                if (mTiltVector[i] > 1)
                    mTiltVector[i] = 1;
                else if (mTiltVector[i] < -1)
                    mTiltVector[i] = -1;
            }
            // Only the roll, at index 2, moves the layers.
            updateParallax(mTiltVector[2], 0);
        }
    }

    /**
     * Scales the drawable to cover the view like center-crop, then enlarges it so at least
     * applyDimension(40) pixels spill over horizontally. It then pans by deltaX, clamped so no
     * empty edge shows. Views without a drawable or not yet measured are skipped.
     */
    private void updateImageView(ImageView imageView, float deltaX, float deltaY) {
        if (imageView.getDrawable() == null)
            return;
        if (imageView.getWidth() == 0 || imageView.getHeight() == 0)
            return;
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX)
            imageView.setScaleType(ImageView.ScaleType.MATRIX);

        int dWidth = imageView.getDrawable().getIntrinsicWidth();
        int dHeight = imageView.getDrawable().getIntrinsicHeight();
        int vWidth = imageView.getWidth();
        int vHeight = imageView.getHeight();

        float scale;
        // Picks the scale that fills both sides: when the drawable is relatively wider than the
        // view, height decides, otherwise width.
        if (dWidth * vHeight > vWidth * dHeight)
            scale = (float) vHeight / (float) dHeight;
        else
            scale = (float) vWidth / (float) dWidth;

        float delta = ZenUtils.applyDimension(40);
        // Example: a 400×300 view and a 200×200 drawable give scale 2, covering 400 wide with no
        // spare. If delta is 80, the scale becomes (400 + 80) / 200 = 2.4.
        if(dWidth * scale - vWidth < delta)
            scale = ((float) vWidth + delta) / (float)dWidth;

        // Centred offset, negative when the image overhangs. Continuing the example, dx = (400 −
        // 480) / 2 = −40. deltaX −25 gives −65; deltaX −50 would pass −80 and is held there;
        // deltaX +50 would pass 0 and is held at 0.
        float dx = (vWidth - dWidth * scale) * 0.5f;
        float dy = (vHeight - dHeight * scale) * 0.5f;
        if (dx >= 0 || dx + deltaX >= 0)
            dx = 0;
        else if (dx < 0 && dx + deltaX <= dx * 2)
            dx = dx * 2;
        else
            dx += deltaX;
        // Same clamp vertically. The shown callers always pass 0, so dy ends up either 0 or the
        // centred offset.
        if (dy >= 0 || dy + deltaY >= 0)
            dy = 0;
        else if (dy < 0 && dy + deltaY <= dy * 2)
            dy = dy * 2;
        else
            dy += deltaY;

        // Reset is needed because the one matrix is shared by all layers.
        mImageMatrix.reset();
        mImageMatrix.setScale(scale, scale);
        mImageMatrix.postTranslate(dx, dy);
        imageView.setImageMatrix(mImageMatrix);
    }

    /**
     * Sensors are looked up once, on API 11 or higher, and registered on every resume. The
     * rotation vector is preferred; without it, gravity or else the accelerometer is paired with
     * the magnetic field sensor. Lookup errors are reported and leave the parallax without sensor
     * input.
     */
    @Override
    public void onResume() {
        if (mSensorManager == null && android.os.Build.VERSION.SDK_INT >= 11) {
            try {
                mSensorManager = (SensorManager) DalreTra.getCurrentActivity().getSystemService(Context.SENSOR_SERVICE);
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (mSensor == null) {
                    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                    if (mSensor == null)
                        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (mSensor != null)
                        mGeomagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                }
            } catch (Exception e) {
                DalreTra.reportException(e);
            }
        }

        // Nothing is registered when no suitable sensor exists, so the layers keep their
        // zero-offset position.
        if (mSensorManager != null && mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
            if(mGeomagneticSensor != null)
                mSensorManager.registerListener(this, mGeomagneticSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Unregistering and dropping the readings stops updates. Clearing mTargeted makes the next
     * reading after resume a new reference, and the layers return to zero offset.
     */
    @Override
    public void onPause() {
        if (mSensorManager != null && mSensor != null) {
            mSensorManager.unregisterListener(this, mSensor);
            if(mGeomagneticSensor != null)
                mSensorManager.unregisterListener(this, mGeomagneticSensor);

            mRotation = null;
            mGravity = null;
            mGeomagnetic = null;

            if (mTargeted) {
                mTargeted = false;
                updateParallax(0, 0);
            }
        }
    }

    /**
     * Dispatches by sensor type: gravity and magnetic readings are copied, accelerometer readings
     * are smoothed, and the rotation vector keeps up to four components. Each path then rebuilds
     * the rotation matrix.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null && event.values != null) {
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                if (mGravity == null) {
                    mGravity = new float[3];
                }
                mGravity[0] = event.values[0];
                mGravity[1] = event.values[1];
                mGravity[2] = event.values[2];
                updateParallax(mGravity, mGeomagnetic);
            } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (mGravity == null) {
                    mGravity = new float[3];
                }
                // Low-pass filter in which each axis moves 30% of the way toward the new reading,
                // starting from zero. Example: 0 and a reading of 9.8 give 2.94, and a second 9.8
                // gives 4.998.
                float alpha = 0.30f;
                mGravity[0] = mGravity[0] + alpha * (event.values[0] - mGravity[0]);
                mGravity[1] = mGravity[1] + alpha * (event.values[1] - mGravity[1]);
                mGravity[2] = mGravity[2] + alpha * (event.values[2] - mGravity[2]);
                updateParallax(mGravity, mGeomagnetic);
            }  else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if (mGeomagnetic == null) {
                    mGeomagnetic = new float[3];
                }
                mGeomagnetic[0] = event.values[0];
                mGeomagnetic[1] = event.values[1];
                mGeomagnetic[2] = event.values[2];
                updateParallax(mGravity, mGeomagnetic);
            } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                if (mRotation == null) {
                    // Sized once from the first event, holding at most four values; values[3] is
                    // copied only when the event has it.
                    mRotation = new float[Math.min(event.values.length, 4)];
                }
                mRotation[0] = event.values[0];
                mRotation[1] = event.values[1];
                mRotation[2] = event.values[2];
                if (event.values.length > 3)
                    mRotation[3] = event.values[3];
                updateParallax(mRotation);
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Holds everything displayData and updateWidgetView need, with per-tab copies so switching
     * tabs does not recompute or touch the database. Only the enclosing class can create it,
     * through getViewObject.
     */
    static class ViewObject {
        int progress;
        String requiredRest;
        String requiredLimit;
        String savingsLimit;
        String savings;
        String balanceIncome;

        String limitToday;
        String limitWeek;
        String limitMonth;

        int savingsImageRes;
        int requiredImageRes;

        String limit;
        String availableLabel;

        int scene;
        boolean limitVisibility;
        int activeTab;

        /**
         * Per-tab group of limit-line visibility, label, "from" limit text, available sum and
         * scene code; the today, week and month groups share this shape.
         */
        boolean todayLimitVisibility;
        String todayAvailableLabel;
        String todayLimit;
        String todayAvailable;
        int todayScene;

        boolean weekLimitVisibility;
        String weekAvailableLabel;
        String weekLimit;
        String weekAvailable;
        int weekScene;

        boolean monthLimitVisibility;
        String monthAvailableLabel;
        String monthLimit;
        String monthAvailable;
        int monthScene;

        private ViewObject() {
        }
    }

    /**
     * An inner class, so at click time it reads the holder's mActiveTab and getDate; it holds one
     * of the outcome constants.
     */
    class OnOutcomeClickListener implements View.OnClickListener {
        private final int mOutcomeType;
        OnOutcomeClickListener(int outcomeType) {
            mOutcomeType = outcomeType;
        }

        @Override
        public void onClick(View v) {
            // Assumes the current activity is a MainActivity; the cast fails otherwise.
            MainActivity activity = (MainActivity)DalreTra.getCurrentActivity();
            activity.selectMenuItem(TimelineFragment.class, fragment -> {
                TimelineFragment.Event event = new TimelineFragment.Event();
                event.tag = "ru.dalretra.android.DashboardFragment";
                event.filter = new TransactionFilter();
                event.filter.setDefaultAccounts();
                // The default range runs from the first day of the month to the date one day after
                // getDate.
                event.filter.fromDate = ZenDate.getFirstDayOfMonth(getDate());
                event.filter.toDate = ZenDate.getDayWithOffset(getDate(), 1);

                if(mOutcomeType == OUTCOME_REQUIRED) {
                    event.filter.showRequired = true;
                    event.filter.type = MoneyObject.Direction.outcome;
                }
                else if(mOutcomeType == OUTCOME_SAVINGS) {
                    event.filter.type = MoneyObject.Direction.transfer;
                    event.filter.accounts = Profile.getSavingsAccounts();
                }
                else if(mOutcomeType == OUTCOME_UNREQUIRED) {
                    // For flexible spending the range follows the active tab. Today uses one day,
                    // and week runs from getFirstDayOfWeekInMonth to the day after
                    // getLastDayOfWeekInMonth; the month tab keeps the default range.
                    if(mActiveTab == TAB_TODAY) {
                        event.filter.fromDate = getDate();
                        event.filter.toDate = ZenDate.getDayWithOffset(getDate(), 1);
                    }
                    else if(mActiveTab == TAB_WEEK) {
                        event.filter.fromDate = getFirstDayOfWeekInMonth(getDate()).getTime();
                        event.filter.toDate = ZenDate.getDayWithOffset(getLastDayOfWeekInMonth(getDate()).getTime(), 1);
                    }
                    event.filter.showUnrequired = true;
                }
                else if(mOutcomeType == INCOME_BALANCE) {
                    event.filter.type = MoneyObject.Direction.income;
                    event.filter.showFutureTransactions = true;
                    // Income extends to the day after the month's last day and includes future
                    // transactions.
                    event.filter.toDate = ZenDate.getDayWithOffset(ZenDate.getLastDayOfMonth(getDate()), 1);
                }
                else
                    return;

                // Only the four known outcome types reach post; any other value returns before
                // posting.
                event.post();
            });
        }
    }
}
