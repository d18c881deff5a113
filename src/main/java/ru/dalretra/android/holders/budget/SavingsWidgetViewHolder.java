/*
 * Shows a savings widget on a budget card that suggests an amount to move from one account to
 * another. The user can pick the suggested sum, half of it, or a typed sum, and the move is
 * carried out through a connected plugin. reloadData computes a Data suggestion in the background
 * with WidgetDataCalculator, then displayData formats it on the main thread and wires the buttons.
 * Button presses open ConfirmDialog; on confirmation reportAction logs the choice and makeTransfer
 * runs on an IO thread, switching the layout through the State values. A successful transfer
 * stores its time in preferences, and the calculator reads that date back on the next reload to
 * decide which suggestion applies.
 */
package ru.dalretra.android.holders.budget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.WidgetSettingsActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.SavingsWidgetSettingsFragment;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.User;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.android.widget.TextView;
import ru.dalretra.android.zenplugin.ZPException;
import ru.dalretra.android.zenplugin.ZenPlugin;
import ru.dalretra.android.zenplugin.ZenPluginHandler;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Each instance owns one inflated widget layout inside the card; click handlers set here are
 * replaced later by displayData and setButtonLayoutState, so the wiring in effect depends on the
 * last state applied.
 */
public class SavingsWidgetViewHolder extends BaseBudgetWidgetViewHolder {

    /**
     * Passed as the widget type extra to the settings activity so it knows which widget to
     * configure.
     */
    public static final String WIDGET_TYPE_SAVINGS = "WIDGET_TYPE_SAVINGS";

    private final View mSumChoiceLayout;
    private final View mOtherSumLayout;
    private final View mTransferSuccessMessage;
    private final TextView mSum1Button;
    private final TextView mSum2Button;
    private final EditText mSumField;
    private final View mProgressBar;
    private final TextView mSavingsText;
    private final TextView mMessageText;
    private final View mOkButton;

    /**
     * Suggested sum used when the computed sum is null or zero; the half-sum button then shows
     * 100.
     */
    private static final int DEFAULT_SUM = 200;

    /**
     * Preference key holding the time in milliseconds of the last successful transfer.
     */
    private static final String LAST_SAVINGS_DATE_PREFERENCE = "LAST_SAVINGS_DATE_PREFERENCE";

    /**
     * Last result delivered by reloadData; null until the first background calculation finishes,
     * so click handlers that read it fall back to a null suggested sum.
     */
    private Data mWidgetData;

    public SavingsWidgetViewHolder(ViewGroup card, int containerId) {
        super(card);

        // The widget layout is inflated into and added to the given child of the card rather than
        // the card itself.
        ViewGroup container = (ViewGroup) card.findViewById(containerId);
        View rootView = ZenUtils.inflateLayout(R.layout.widget_savings, container);

        container.addView(rootView);

        mSumChoiceLayout = rootView.findViewById(R.id.sum_choice_layout);
        mOtherSumLayout = rootView.findViewById(R.id.other_sum_layout);
        mTransferSuccessMessage = rootView.findViewById(R.id.success_message);
        mSum1Button = (TextView) rootView.findViewById(R.id.sum_1_button);
        mSum2Button = (TextView) rootView.findViewById(R.id.sum_2_button);
        mSumField = (EditText) rootView.findViewById(R.id.sum_field);
        mProgressBar = rootView.findViewById(R.id.progress_bar);
        mSavingsText = (TextView) rootView.findViewById(R.id.sum);
        mMessageText = (TextView) rootView.findViewById(R.id.message);
        mOkButton = rootView.findViewById(R.id.ok_button);

        View otherSumButton = rootView.findViewById(R.id.other_sum_button);
        View cancelButton = rootView.findViewById(R.id.cancel_button);
        // Other-sum and cancel only switch layouts; cancel also hides the keyboard opened for the
        // sum field.
        otherSumButton.setOnClickListener(v -> setButtonLayoutState(State.OTHER_SUM));
        cancelButton.setOnClickListener(v -> {
            setButtonLayoutState(State.SUM_CHOICE);
            ZenUtils.hideSoftKeyboard(mSumField);
        });
        // Initial wiring; displayData sets the same handler again when both accounts resolve, and
        // ZERO_STATE replaces it.
        mOkButton.setOnClickListener(v -> transferOtherSum());

        View widgetSettingsButton = rootView.findViewById(R.id.widget_settings);
        widgetSettingsButton.setOnClickListener(v -> startSettings());

        // Starts the first asynchronous load; the sum buttons get their texts only when it
        // completes.
        reloadData();
    }

    /**
     * Transfers the typed amount: a missing or non-positive entry shows a toast, missing settings
     * return the layout to the sum choice, and missing accounts end silently. Only a complete
     * setup reaches the confirm dialog.
     */
    private void transferOtherSum() {
        ZenUtils.hideSoftKeyboard(mSumField);
        final BigDecimal sum = getOtherSum();

        if (sum != null) {
            SavingsWidgetSettingsFragment.Settings settings = SavingsWidgetSettingsFragment.getSettings();
            if (settings == null) {
                setButtonLayoutState(State.SUM_CHOICE);
                return;
            }
            Account incomeAccount = Profile.getAccount(settings.incomeAccountId);
            Account outcomeAccount = Profile.getAccount(settings.outcomeAccountId);
            if (incomeAccount == null || outcomeAccount == null) {
                return;
            }

            // The transfer uses the sum parsed now; the report parses the field again when OK is
            // pressed and compares it with the current suggestion, e.g. 300 typed against a
            // suggestion of 200 reports "1.5".
            showConfirmDialog(sum, outcomeAccount, incomeAccount, (dialog, which) -> {
                BigDecimal suggestedSum = mWidgetData != null ? mWidgetData.sum : null;
                reportAction(getOtherSum(), suggestedSum);
                makeTransfer(outcomeAccount.id, incomeAccount.id, sum);
            });
        } else {
            Toast.makeText(DalreTra.getContext(), ZenUtils.getString(R.string.widget_savings_enter_sum), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses the sum field as a BigDecimal and returns it only when positive: "150" gives 150,
     * while "0", "-5", empty or unparseable text give null. It also hides the keyboard, so every
     * caller closes it as a side effect.
     */
    private BigDecimal getOtherSum() {
        try {
            ZenUtils.hideSoftKeyboard(mSumField);
            BigDecimal sum = new BigDecimal(mSumField.getText().toString());
            if (sum.signum() > 0)
                return sum;
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Does nothing when no activity is current, since the intent needs one to start from.
     */
    private void startSettings() {
        Activity activity = DalreTra.getCurrentActivity();
        if (activity != null) {
            Intent startSettingsIntent = new Intent(activity, WidgetSettingsActivity.class);
            startSettingsIntent.putExtra("EXTRA_WIDGET_TYPE", WIDGET_TYPE_SAVINGS);
            activity.startActivity(startSettingsIntent);
        }
    }

    /**
     * Switches to the progress layout, then searches plugin connections on an IO thread for one
     * able to move money between both accounts. The first capable plugin decides the outcome: a
     * returned error string or a thrown exception is delivered as an error, otherwise true. If no
     * plugin qualifies the result is false. Results are handled on the main thread.
     */
    private void makeTransfer(final String outcomeAccountId, final String incomeAccountId, final BigDecimal sum) {
        setButtonLayoutState(State.PROGRESS);

        Observable<Boolean> newObservable = Observable.create(subscriber -> {
            // The argument checks run inside the emission so bad input arrives as an error on the
            // subscriber, which resets the layout to the sum choice.
            if (outcomeAccountId == null || incomeAccountId == null || sum == null || BigDecimal.ZERO.compareTo(sum) >= 0) {
                subscriber.onError(new Exception("Invalid params for function 'makeTransfer'"));
                subscriber.onCompleted();
                return;
            }
            Cursor cursor = null;
            try {
                // Only connections not marked fatal are tried, in the order the query returns
                // them.
                cursor = WorkWithDataBase.getDb().rawQuery("SELECT pluginID, id FROM `plugin_connection` WHERE fatal IS NULL OR fatal = 'false'", null);
                while (cursor.moveToNext()) {
                    final String pluginId = ObjectTable.readCursor(String.class, cursor, 0);
                    String userId = ObjectTable.readCursor(String.class, cursor, 1);
                    try {

                        // A failure to install a plugin is reported and the loop moves on to the
                        // next connection, while failures after installation end the search with
                        // an error.
                        ZenPluginHandler.installPlugin(pluginId);
                        try {
                            ZenPlugin zenPlugin = new ZenPlugin(pluginId, userId);

                            if (zenPlugin.canMakeTransfer() && zenPlugin.canMakeTransferWithAccount(outcomeAccountId) && zenPlugin.canMakeTransferWithAccount(incomeAccountId)) {
                                String error = zenPlugin.makeTransfer(outcomeAccountId, incomeAccountId, sum, 5);
                                if (error != null) {
                                    subscriber.onError(new Exception(error));
				    // Returning from here still runs the finally block, so completion is signalled
				    // and the cursor closed on this path too.
				    return;
                                } else {
                                    subscriber.onNext(true);
				    return;
                                }
                            }
                        } catch (Exception e) {
                            subscriber.onError(e);
                            return;
                        }
                    } catch (Exception e) {
                        DalreTra.reportException(e);
                    }
                }
                // Reached only when no connection could handle both accounts; the subscriber turns
                // false into a "not supported" message.
                subscriber.onNext(false);
            } catch (Exception e) {
                DalreTra.reportException(e);
                subscriber.onError(null);
            } finally {
                // Runs on every exit from the emission, including the early returns above, and
                // releases the cursor.
                subscriber.onCompleted();
                if (cursor != null) {
                    cursor.close();
                }
            }
        });

        newObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            // Success shows the confirmation and records now as the last savings
                            // date, which the calculator reads on the next reload when deciding
                            // whether today's income may still be offered.
                            if (result) {
                                setButtonLayoutState(State.TRANSFER_SUCCESS);
                                setLastSavingsDate(new Date());
                            } else {
                                setButtonLayoutState(State.SUM_CHOICE);
                                ZenPluginHandler.handleException(new ZPException(ZenUtils.getString(R.string.widget_savings_transfer_not_supported), true));
                            }
                        },
                        t -> {
                            // A null error carries no message, so only the layout is reset.
                            if (t != null) {
                                ZenPluginHandler.handleException(new ZPException(t.getMessage()));
                            }
                            setButtonLayoutState(State.SUM_CHOICE);
                        });
    }

    /**
     * Stored with apply, so the write reaches disk asynchronously; the value is read back by
     * getLastSavingsDate.
     */
    private void setLastSavingsDate(Date lastSavingsDate) {
        DalreTra.getSettings().edit().putLong(LAST_SAVINGS_DATE_PREFERENCE, lastSavingsDate.getTime()).apply();
    }

    /**
     * Settings are read on the calling thread before the background work, and the computed Data is
     * published to mWidgetData and displayed on the main thread. A null result or a null sum is
     * replaced by an empty Data, whose zero sum makes displayData fall back to DEFAULT_SUM.
     */
    public void reloadData() {
        final SavingsWidgetSettingsFragment.Settings settings = SavingsWidgetSettingsFragment.getSettings();

        DalreTra.runInBackground(() -> {
            final Data data = calculateWidgetData();

            DalreTra.runOnMainThread(() -> {
                mWidgetData = data;
                if (data != null && data.sum != null) {
                    displayData(data, settings);
                } else {
                    displayData(new Data(), settings);
                }
            });
        });
    }

    /**
     * Fills the two sum buttons, the savings total and the message, and wires the buttons. Buttons
     * get confirm-and-transfer handlers only when the settings name both accounts and each
     * resolves to an account; otherwise the widget enters ZERO_STATE, which points the buttons at
     * the settings dialog.
     */
    private void displayData(final Data data, final SavingsWidgetSettingsFragment.Settings settings) {
        final BigDecimal sum1 = (data.sum == null || data.sum.signum() == 0) ? BigDecimal.valueOf(DEFAULT_SUM) : data.sum;
        // Halves with HALF_UP at sum1's scale: 200 gives 100, 0.05 gives 0.03.
        final BigDecimal sum2 = sum1.divide(new BigDecimal(2), 4);
        // A zero sum selects the make-transfer message; any other sum uses days, where negative
        // values pick the special messages and positive values count days.
        final int messageCase = (int) (data.sum.signum() == 0 ? -2 : data.days);

        mSum2Button.setText(ZenUtils.getFormattedSum(sum2, BigDecimal.ZERO, data.instrument));
        mSum1Button.setText(ZenUtils.getFormattedSum(sum1, BigDecimal.ZERO, data.instrument));

        if (settings != null && Profile.getAccount(settings.incomeAccountId) != null && Profile.getAccount(settings.outcomeAccountId) != null) {
            final Account outcomeAccount = Profile.getAccount(settings.outcomeAccountId);
            final Account incomeAccount = Profile.getAccount(settings.incomeAccountId);

            // Each handler captures its own sum and the accounts resolved now, so later settings
            // changes take effect only after the next reloadData.
            mSum2Button.setOnClickListener(v -> showConfirmDialog(sum2, outcomeAccount, incomeAccount, (dialog, which) -> {
                reportAction(sum2, data.sum);
                makeTransfer(settings.outcomeAccountId, settings.incomeAccountId, sum2);
            }));
            mSum1Button.setOnClickListener(v -> showConfirmDialog(sum1, outcomeAccount, incomeAccount, (dialog, which) -> {
                reportAction(sum1, data.sum);
                makeTransfer(settings.outcomeAccountId, settings.incomeAccountId, sum1);
            }));
            mOkButton.setOnClickListener(v -> transferOtherSum());

            // Listeners are set before the state change because SUM_CHOICE leaves listeners alone,
            // while ZERO_STATE replaces them.
            setButtonLayoutState(State.SUM_CHOICE);
        } else {
            setButtonLayoutState(State.ZERO_STATE);
        }

        mSavingsText.setText(ZenUtils.getFormattedSum(data.savings, BigDecimal.ZERO, data.instrument));

        // Case 0 writes a message only when income is positive; otherwise the text from the
        // previous display stays.
        switch (messageCase) {
            case -3:
                mMessageText.setText(ZenUtils.getString(R.string.widget_savings_saved_yesterday,
                        ZenUtils.getFormattedSum(data.income, BigDecimal.ZERO, data.instrument),
                        ZenUtils.getFormattedSum(data.sum, BigDecimal.ZERO, data.instrument)));
                break;
            case -2:
                mMessageText.setText(ZenUtils.getString(R.string.widget_savings_make_transfer,
                        ZenUtils.getFormattedSum(data.sum, BigDecimal.ZERO, data.instrument)));
                break;
            case -1:
                mMessageText.setText(ZenUtils.getString(R.string.widget_savings_previous_week_saved,
                        ZenUtils.getFormattedSum(data.sum, BigDecimal.ZERO, data.instrument)));
                break;
            case 0:
                if (data.income.signum() > 0) {
                    // The percentage divides sum by income at sum's scale with HALF_UP and
                    // multiplies by 100: a sum of 200.00 on income 1000 gives 0.20, shown as
                    // 20.00.
                    mMessageText.setText(ZenUtils.getString(R.string.widget_savings_saved_today,
                            ZenUtils.getFormattedSum(data.income, BigDecimal.ZERO, data.instrument),
                            ZenUtils.getFormattedSum(data.sum, BigDecimal.ZERO, data.instrument),
                            ZenUtils.getFormattedSum(data.sum.divide(data.income, 4).multiply(new BigDecimal(100)))));
                }
                break;
            default:
                // Positive days: the count is formatted together with the plural word chosen for
                // it from the days array.
                mMessageText.setText(ZenUtils.getString(R.string.widget_savings_days_saved, data.days,
                        ZenUtils.getLocalizedCountString((int) data.days, R.array.days),
                        ZenUtils.getFormattedSum(data.sum, BigDecimal.ZERO, data.instrument)));
                break;
        }
    }

    /**
     * Logs how the transferred amount compares with the suggestion as a ratio with one decimal,
     * rounded HALF_UP: 150 against 200 gives "0.8". Any null or zero amount logs "other" instead,
     * which also keeps the division from running on a zero divisor.
     */
    private void reportAction(BigDecimal enteredSum, BigDecimal suggestedSum) {
        String value;
        if (enteredSum == null || suggestedSum == null || enteredSum.signum() == 0 || suggestedSum.signum() == 0) {
            value = "other";
        } else {
            value = enteredSum.divide(suggestedSum, 1, 4).toString();
        }
        DalreTra.reportEvent("widget_502030", "transferred", value);
    }

    /**
     * Collects the inputs for the calculation: the budget settings from the database, the user's
     * instrument, the current time and the last savings date. Runs on the background thread
     * started by reloadData.
     */
    @Nullable
    private Data calculateWidgetData() {
        BudgetSettings settings = getBudgetSettings(WorkWithDataBase.getDb());
        User user = Profile.getUser();
        assert user != null;
        Date now = new Date();

        Date lastSavingsDate = getLastSavingsDate();
        WidgetDataCalculator calculator = new WidgetDataCalculator(now, settings, user.getInstrument(), lastSavingsDate);
        return calculator.calculateWidgetData();
    }

    @Nullable
    private Date getLastSavingsDate() {
        // -1 is the default when the key is absent; any non-positive stored value is treated as no
        // saving yet.
        long lastDateMillis = DalreTra.getSettings().getLong(LAST_SAVINGS_DATE_PREFERENCE, -1);
        return (lastDateMillis > 0 ? new Date(lastDateMillis) : null);
    }

    /**
     * A sum counts as significant only if the general money check passes and it is worth at least
     * 30 after conversion into the instrument with short title RUB; if that instrument is not
     * found the result is false. An amount converting to 29.99 fails, 30 passes.
     */
    boolean isSignificantSum(BigDecimal sum, Instrument instrument) {
        if (ZenUtils.isSignificantMoneySum(sum)) {
            Instrument rubInstrument = Profile.getInstrumentByShortTitle("RUB");
            if (rubInstrument != null) {
                BigDecimal sumInRUB = Instrument.convert(sum, instrument.lid, rubInstrument.lid);
                if (new BigDecimal(30).compareTo(sumInRUB) <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each state chooses which single part of the widget is visible; ZERO_STATE shows the same sum
     * buttons as SUM_CHOICE but with settings-prompt handlers.
     */
    private enum State {
        SUM_CHOICE,
        OTHER_SUM,
        PROGRESS,
        TRANSFER_SUCCESS,
        ZERO_STATE
    }

    /**
     * Applies visibility for the state. Only ZERO_STATE changes click listeners, and those stay in
     * place until displayData wires the buttons again.
     */
    private void setButtonLayoutState(State state) {
        if (state == State.ZERO_STATE) {
            mSum1Button.setOnClickListener(v -> {
                showSettingsSuggestionDialog();
                BigDecimal sum = mWidgetData != null ? mWidgetData.sum : null;
                // Clicks here cannot transfer; they open the settings suggestion and log against
                // the current suggestion, so this button logs "1.0" whenever a non-zero sum is
                // known.
                reportAction(sum, sum);
            });
            mSum2Button.setOnClickListener(v -> {
                showSettingsSuggestionDialog();
                BigDecimal sum = mWidgetData != null ? mWidgetData.sum : null;
                reportAction(sum != null ? sum.divide(new BigDecimal(2), 4) : null, sum);
            });
            mOkButton.setOnClickListener(v -> {
                showSettingsSuggestionDialog();
                BigDecimal sum = mWidgetData != null ? mWidgetData.sum : null;
                reportAction(getOtherSum(), sum);
            });
        }

        if (state == State.TRANSFER_SUCCESS) {
            // Schedules a return to the sum choice 5000 ms later on the main thread handler.
            DalreTra.getMainThreadHandler().postDelayed(() -> setButtonLayoutState(State.SUM_CHOICE), 5000);
        }

        // SUM_CHOICE and ZERO_STATE share the sum choice layout; every other state hides it.
        mSumChoiceLayout.setVisibility(state == State.SUM_CHOICE || state == State.ZERO_STATE ? View.VISIBLE : View.GONE);
        mOtherSumLayout.setVisibility(state == State.OTHER_SUM ? View.VISIBLE : View.GONE);
        mTransferSuccessMessage.setVisibility(state == State.TRANSFER_SUCCESS ? View.VISIBLE : View.GONE);
        mProgressBar.setVisibility(state == State.PROGRESS ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the confirmation text from the amount in the outcome account's instrument and each
     * account's title and balance; the listener runs only on the positive button.
     */
    private void showConfirmDialog(BigDecimal sum, Account outcomeAccount, Account incomeAccount, DialogInterface.OnClickListener listener) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setMessage(ZenUtils.getString(R.string.widget_savings_confirm_dialog,
                ZenUtils.getFormattedSum(sum, null, outcomeAccount.getInstrument()),
                outcomeAccount.title, ZenUtils.getFormattedSum(outcomeAccount.balance, null, outcomeAccount.getInstrument()),
                incomeAccount.title, ZenUtils.getFormattedSum(incomeAccount.balance, null, incomeAccount.getInstrument())));
        confirmDialog.setOnPositiveButtonClickListener(listener);
        // Needs a current activity; the dialog is shown with its support fragment manager and no
        // tag.
        confirmDialog.show(DalreTra.getCurrentActivity().getSupportFragmentManager(), null);
    }

    /**
     * Offers to open the widget settings; confirming calls startSettings.
     */
    private void showSettingsSuggestionDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setMessage(ZenUtils.getString(R.string.widget_savings_settings_suggestion_dialog));
        confirmDialog.setOnPositiveButtonClickListener((dialog, which) -> startSettings());
        confirmDialog.show(DalreTra.getCurrentActivity().getSupportFragmentManager(), null);
    }

    /**
     * Minimal confirm dialog whose message and positive action come from setters called before
     * show; the negative button only dismisses.
     */
    public static class ConfirmDialog extends DialogFragment {

        private DialogInterface.OnClickListener mOnPositiveButtonClickListener;
        private String mMessage = "";

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The builder uses the current activity rather than the fragment's own.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DalreTra.getCurrentActivity());
            return dialogBuilder
                    .setMessage(mMessage)
                    .setPositiveButton(R.string.ok_button, mOnPositiveButtonClickListener)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dismiss())
                    .create();
        }

        public void setMessage(String message) {
            // Null is stored as an empty string so the builder always gets text.
            mMessage = message != null ? message : "";
        }

        public void setOnPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
            mOnPositiveButtonClickListener = listener;
        }
    }

    /**
     * Chooses the savings suggestion for one date from budget data. Its methods read the fields
     * set in the constructor and return a Data with a positive sum, or a zero sum or null when
     * their rule does not apply.
     */
    class WidgetDataCalculator {
        Date date;
        BudgetSettings settings;
        Instrument instrument;
        Date lastSavingsDate;

        WidgetDataCalculator(Date date, BudgetSettings settings, Instrument instrument, Date lastSavingsDate) {
            this.date = date;
            this.settings = settings;
            this.instrument = instrument;
            this.lastSavingsDate = lastSavingsDate;
        }

        /**
         * Tries the rules in order and keeps the first positive sum: income today or yesterday,
         * savings since the last saving or start date, previous-week or month-to-date savings on
         * the first day of a week, month-to-date savings on the first day of a month, then a daily
         * share of monthly income. Every non-null result carries today's savings total; without
         * budget settings only that total is returned. Null when no budget data exists for the
         * date.
         */
        @Nullable
        Data calculateWidgetData() {
            Data result;
            BudgetData dateData = fetchData(instrument.lid, date);
            if (dateData == null) {
                result = null;
            } else {
                BigDecimal savings = dateData.getSavingsData().savings;
                if (settings != null) {
                    result = getDataFromIncome(dateData);
                    if (result == null || result.sum.signum() <= 0) {
                        // Start-date data is fetched once and reused by the monthly-income
                        // fallback below.
                        BudgetData startDateData = fetchData(instrument.lid, date, lastSavingsDate != null ? lastSavingsDate : null, lastSavingsDate != null);

                        result = getDataForStartDate(startDateData);
                        if (result == null || result.sum.signum() <= 0) {
                            Date firstDayOfCurrentMonth = ZenDate.getFirstDayOfMonth(date);
                            Date firstDayOfCurrentWeek = ZenDate.getFirstDayOfWeek(date);
                            // When the date is the first day of both a week and a month, the week
                            // rule is tried first and the month rule only if it yields nothing.
                            if (ZenDate.getIntervalInDays(date, firstDayOfCurrentWeek) == 0) {
                                result = getDataForFirstDayOfWeek();
                                if (result != null && result.sum.signum() > 0) {
                                    result.savings = savings;
                                    return result;
                                }
                            }
                            if (ZenDate.getIntervalInDays(date, firstDayOfCurrentMonth) == 0) {
                                result = getDataForFirstDayOfMonth();
                                if (result != null && result.sum.signum() > 0) {
                                    result.savings = savings;
                                    return result;
                                }
                            }
                            result = getDataFromMonthIncome(dateData.getIncomeData(), startDateData);
                            if (result != null && result.sum.signum() > 0) {
                                result.savings = savings;
                            } else {
                                // No rule applied: an empty Data with zero sum, so the display
                                // falls back to the default sum.
                                result = new Data();
                                result.savings = savings;
                            }
                        } else {
                            result.savings = savings;
                        }
                    } else {
                        result.savings = savings;
                    }
                } else {
                    result = new Data();
                    result.savings = savings != null ? savings : BigDecimal.ZERO;
                }
            }
            return result;
        }

        /**
         * Suggests a percentage of income: the configured savings percent, or 20 when it is 0.
         * Today's income applies if the result is significant and the interval since the last
         * saving is positive; otherwise yesterday's income may apply, marked with days -3. For
         * example 20% of an income of 1000 gives about 200.
         */
        Data getDataFromIncome(BudgetData dateData) {
            Data result;
            if (dateData != null) {
                result = new Data();
                result.instrument = instrument;

                IncomeData incomeData = dateData.getIncomeData();
                float savPercent = (settings.savings != 0 ? settings.savings : 20) / 100f;
                BigDecimal percent = new BigDecimal(savPercent);

                result.sum = incomeData.incomeDay.multiply(percent);
                if (isSignificantSum(result.sum, instrument) && (lastSavingsDate == null || ZenDate.getIntervalInDays(lastSavingsDate, date) > 0)) {
                    result.income = incomeData.incomeDay;
                } else {
                    result.sum = BigDecimal.ZERO;
                }
                // Falls back to yesterday's income only when the interval since the last saving
                // exceeds one day, or there was no saving at all.
                if (BigDecimal.ZERO.compareTo(result.sum) == 0 && (lastSavingsDate == null || ZenDate.getIntervalInDays(lastSavingsDate, date) > 1)) {
                    result.sum = incomeData.incomeYesterday.multiply(percent);
                    if (isSignificantSum(result.sum, instrument)) {
                        result.income = incomeData.incomeYesterday;
                        result.days = -3;
                    } else {
                        result.sum = BigDecimal.ZERO;
                    }
                }
            } else {
                result = null;
            }
            return result;
        }

        /**
         * Suggests the money saved since the start date of the fetched data: savings from the day
         * limit and daily rest, capped by the remaining rest and floored at zero, so savings 500
         * with rest 300 give 300 and savings -50 give 0. days becomes the day count from the start
         * date. Zero savings leave an empty Data; null input gives null.
         */
        Data getDataForStartDate(BudgetData startDateData) {
            Data result = new Data();
            if (startDateData != null) {
                BigDecimal dayLimit = startDateData.calculateDayLimit(settings.flexible);
                RestsData restsData = startDateData.calculateRests(settings.flexible, settings.fixed);
                BigDecimal savings = startDateData.calculateSavingsFromStartDate(dayLimit, restsData.restDay);
                FromStartDateData fromStartDateData = startDateData.getFromStartDateData();
                if (savings.signum() != 0) {
                    result.sum = savings.min(restsData.rest).max(BigDecimal.ZERO);
                    result.days = fromStartDateData.daysFromStartDate;
                }
                result.instrument = instrument;
            } else {
                result = null;
            }
            return result;
        }

        /**
         * Used on the first day of a week. If the previous week began in the previous month and
         * the current week did not start on the 1st, it offers savings from the 1st with days set
         * to the interval up to the week start. Otherwise it offers savings since the previous
         * week's start with days -1. Null when nothing positive results.
         */
        Data getDataForFirstDayOfWeek() {
            final Date firstDayOfCurrentWeek = ZenDate.getFirstDayOfWeek(this.date);
            final Date firstDayOfCurrentMonth = ZenDate.getFirstDayOfMonth(this.date);
            final Data result = new Data();

            result.instrument = instrument;

            Date previousWeekDate = ZenDate.getDayWithOffset(firstDayOfCurrentWeek, -7);
            // For example, a week starting on the 3rd has a previous week starting in the prior
            // month, so only the 1st to the 3rd counts; a week starting on the 1st skips this
            // branch.
            if (ZenDate.compareDate(previousWeekDate, firstDayOfCurrentMonth) < 0 && ZenDate.compareDate(firstDayOfCurrentMonth, firstDayOfCurrentWeek) != 0) {
                if (ZenDate.compareDate(firstDayOfCurrentMonth, firstDayOfCurrentWeek) < 0) {
                    BudgetData budgetData = fetchData(instrument.lid, firstDayOfCurrentMonth, null, true);
                    if (budgetData != null) {
                        BigDecimal savings = budgetData.getSavingsFromStartDay(settings);
                        if (BigDecimal.ZERO.compareTo(savings) < 0) {
                            result.days = ZenDate.getIntervalInDays(firstDayOfCurrentMonth, firstDayOfCurrentWeek);
                            RestsData restsData = budgetData.calculateRests(settings.flexible, settings.fixed);
                            result.sum = savings.min(restsData.rest).max(BigDecimal.ZERO);
                            return result;
                        }
                    }

                }
                // Ends here, without looking at the previous week, whenever that week started in
                // the prior month.
                return null;
            }
            BudgetData budgetData = fetchData(instrument.lid, previousWeekDate, null, true);
            if (budgetData != null) {
                BigDecimal savings = budgetData.getSavingsFromStartDay(settings);
                if (BigDecimal.ZERO.compareTo(savings) < 0) {
                    result.days = -1;
                    RestsData restsData = budgetData.calculateRests(settings.flexible, settings.fixed);
                    result.sum = savings.min(restsData.rest).max(BigDecimal.ZERO);
                    return result;
                }
            }
            return null;
        }

        /**
         * Suggests a daily share of monthly income: percent of income divided by the days in the
         * current month, capped by the rest from startDateData and floored at zero, kept only if
         * significant and marked with days -2. For example 20% of 30000 over 30 days gives 200.
         * Null when either input is missing or income is not positive.
         */
        Data getDataFromMonthIncome(IncomeData incomeData, BudgetData startDateData) {
            Data result;
            if (incomeData == null || startDateData == null || BigDecimal.ZERO.compareTo(incomeData.income) >= 0) {
                result = null;
            } else {
                final Date firstDayOfCurrentMonth = ZenDate.getFirstDayOfMonth(this.date);
                float savPercent = (settings.savings != 0 ? settings.savings : 20) / 100f;
                BigDecimal percent = new BigDecimal(savPercent);

                result = new Data();
                result.instrument = instrument;

                if (BigDecimal.ZERO.compareTo(incomeData.income) < 0) {
                    Date nextMonth = ZenDate.getFirstDayOfMonthWithOffset(firstDayOfCurrentMonth, 1);
                    // The day count is the interval between the 1st of this month and the 1st of
                    // the next.
                    long dayCount = ZenDate.getIntervalInDays(firstDayOfCurrentMonth, nextMonth);
                    // Monthly share of income divided by the days of the month, rounded HALF_UP
                    // at the product's scale.
                    result.sum = percent.multiply(incomeData.income).divide(new BigDecimal(dayCount), 4);

                    RestsData restsData = startDateData.calculateRests(settings.flexible, settings.fixed);
                    result.sum = result.sum.min(restsData.rest).max(BigDecimal.ZERO);

                    if (isSignificantSum(result.sum, instrument)) {
                        result.days = -2;
                    } else {
                        result.sum = BigDecimal.ZERO;
                    }
                }
            }
            return result;
        }

        /**
         * Used on the first day of a month: offers savings counted from the 1st, capped by the
         * rest and floored at zero, with days set to the interval between the 1st and the week
         * start. Zero savings leave the sum at zero; missing budget data gives null.
         */
        Data getDataForFirstDayOfMonth() {
            final Date firstDayOfCurrentMonth = ZenDate.getFirstDayOfMonth(this.date);
            final Date firstDayOfCurrentWeek = ZenDate.getFirstDayOfWeek(this.date);
            Data result = new Data();

            result.instrument = instrument;

            BudgetData budgetData = fetchData(instrument.lid, firstDayOfCurrentMonth, null, true);
            if (budgetData != null) {
                BigDecimal savings = budgetData.getSavingsFromStartDay(settings);
                if (BigDecimal.ZERO.compareTo(savings) < 0) {
                    result.days = ZenDate.getIntervalInDays(firstDayOfCurrentMonth, firstDayOfCurrentWeek);
                    RestsData restsData = budgetData.calculateRests(settings.flexible, settings.fixed);
                    result.sum = savings.min(restsData.rest).max(BigDecimal.ZERO);
                }
            } else {
                result = null;
            }
            return result;
        }
    }

    /**
     * One suggestion ready for display: the amount to transfer, the income it was derived from,
     * the total savings shown beside it, and the instrument used for formatting.
     */
    class Data {
        // Negative values select a special message: -3 yesterday's income, -2 monthly income, -1 previous week
        long days = 0;
        Instrument instrument = null;
        BigDecimal savings = BigDecimal.ZERO;
        BigDecimal income = BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;
    }
}
