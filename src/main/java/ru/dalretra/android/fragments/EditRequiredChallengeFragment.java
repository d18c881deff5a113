/*
 * Edits the percentage split for the "50/20/30" challenge and the fixed income figure that the
 * split is applied to. onCreateView binds the widgets and calls reloadData, which reads the budget
 * widget data and the stored challenge row on a background thread, then hands the results to the
 * main thread, which fills the fields and calls updateView. Editing the income field updates
 * mBudgetIncome through updateBudget. The save menu item runs validateForm, stores the settings as
 * JSON in the challenge, writes the income change into the total income budget in the background
 * and finishes the activity.
 */
package ru.dalretra.android.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.helpshift.support.Support;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONObject;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.holders.budget.BaseBudgetWidgetViewHolder;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Budget;
import ru.dalretra.android.tableobjects.Challenge;
import ru.dalretra.android.tableobjects.User;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.android.widget.TextView;

public class EditRequiredChallengeFragment extends ZenFragment {
    private Settings mSettings = new Settings(); // объект значений полей формы
    /**
     * Stays null until reloadData has posted its results, so save does nothing if pressed before
     * the data has loaded.
     */
    private Challenge mChallenge = null;

    private EditText mFixedValue;
    private EditText mFlexibleValue;
    private EditText mSavingsValue;
    private TextView mFixedSum;
    private TextView mFlexibleSum;
    private TextView mSavingsSum;

    private EditText mFixedIncomeValue;
    private TextView mFixedIncomeDescription;
    private TextView mFixedIncomeInstrument;

    private BigDecimal mBudgetIncomeOld = BigDecimal.ZERO; // доход в бюджете из БД, чтобы учесть его в балансе
    private BigDecimal mBudgetIncome = BigDecimal.ZERO; // доход, записанный в бюджет
    private BigDecimal mPlannedIncome = BigDecimal.ZERO; // зафикисрованный доход из виджета
    private BigDecimal mCurrentIncome = BigDecimal.ZERO; // текущий доход

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayout(), container, false);

        mFixedValue = (EditText) view.findViewById(R.id.fixed_value);
        mFlexibleValue = (EditText) view.findViewById(R.id.flexible_value);
        mSavingsValue = (EditText) view.findViewById(R.id.savings_value);
        mFixedSum = (TextView) view.findViewById(R.id.fixed_sum);
        mFlexibleSum = (TextView) view.findViewById(R.id.flexible_sum);
        mSavingsSum = (TextView) view.findViewById(R.id.savings_sum);

        mFixedIncomeValue = (EditText) view.findViewById(R.id.fixed_income_value);
        mFixedIncomeDescription = (TextView) view.findViewById(R.id.fixed_income_description);
        // On focus, a bare "0" is cleared so typing replaces it and the field switches to plain
        // numeric input; on losing focus the typed sum is committed through updateBudget, which
        // also redraws the computed sums.
        mFixedIncomeValue.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (mFixedIncomeValue.getText().toString().equals("0")) {
                    mFixedIncomeValue.setText("");
                }
                mFixedIncomeValue.setSumInNumericFormat();
            } else {
                updateBudget();
            }
        });

        // при клике на 'поле' ввода выставляем фокус на сам edittext
        ((View) mFixedValue.getParent()).setOnClickListener(v -> mFixedValue.requestFocus());
        ((View) mFlexibleValue.getParent()).setOnClickListener(v -> mFlexibleValue.requestFocus());
        ((View) mSavingsValue.getParent()).setOnClickListener(v -> mSavingsValue.requestFocus());

        // кнопка "Помощь"
        view.findViewById(R.id.help).setOnClickListener(v -> {
            // The click handler checks the API level again even though the button is hidden below
            // ICE_CREAM_SANDWICH, so the FAQ call never runs on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // открываем FAQ
                Support.showSingleFAQ(getActivity(), "16");
            }
        });

        // The separator is hidden together with the help button so that no orphan divider is left
        // in the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // hide the help button on devices that can't handle showFAQ
            view.findViewById(R.id.help).setVisibility(View.GONE);
            view.findViewById(R.id.separator).setVisibility(View.GONE);
        }

        mFixedIncomeInstrument = (TextView) view.findViewById(R.id.fixed_income_instrument);
        // A logged-in user is expected here; its instrument symbol labels the income field as the
        // currency sign.
        User user = Profile.getUser();
        assert user != null;
        mFixedIncomeInstrument.setText(user.getInstrument().getSymbol());

        // Loading is asynchronous, so the fields keep their layout defaults until the background
        // query posts back.
        reloadData();

        return view;
    }

    @Override
    protected int getLayout() {
        return R.layout.challenge_form_50_20_30;
    }

    // обновляем данные на форме
    private void updateView() {
        // показываем введенные данные
        BigDecimal budgetIncome = mBudgetIncome;
        // The percentages shown are those in mSettings, either loaded from the stored challenge or
        // the defaults built in reloadData.
        mFixedValue.setText(String.valueOf(mSettings.fixed));
        mFlexibleValue.setText(String.valueOf(mSettings.flexible));
        mSavingsValue.setText(String.valueOf(mSettings.savings));

        // рассчитываем по введенным данным суммы
        mFixedSum.setText(ZenUtils.getFormattedSum(budgetIncome.multiply(new BigDecimal((float) mSettings.fixed / 100)), BigDecimal.TEN, null));
        mFlexibleSum.setText(ZenUtils.getFormattedSum(budgetIncome.multiply(new BigDecimal((float) mSettings.flexible / 100)), BigDecimal.TEN, null));
        mSavingsSum.setText(ZenUtils.getFormattedSum(budgetIncome.multiply(new BigDecimal((float) mSettings.savings / 100)), BigDecimal.TEN, null));

        // зафикисрованный доход
        mFixedIncomeValue.setText(ZenUtils.getFormattedSum(budgetIncome));
        // The income is flagged when it is below current plus planned income; with income 1000,
        // current 600 and planned 500 the total 1100 exceeds it, so the text turns red and the
        // overflow message lists all three figures.
        if (budgetIncome.compareTo(mCurrentIncome.add(mPlannedIncome)) < 0) {
            mFixedIncomeDescription.setText(getString(R.string.editChallenge_fixed_income_description_overflow,
                    ZenUtils.getFormattedSum(mCurrentIncome.add(mPlannedIncome), BigDecimal.TEN, null),
                    ZenUtils.getFormattedSum(mCurrentIncome, BigDecimal.TEN, null),
                    ZenUtils.getFormattedSum(mPlannedIncome, BigDecimal.TEN, null)));
            mFixedIncomeValue.setTextColor(ZenUtils.getColor(R.color.red));
            mFixedIncomeInstrument.setTextColor(ZenUtils.getColor(R.color.red));
        } else {
            // Otherwise the description only quotes the planned income, and both the value and the
            // currency symbol go back to black.
            mFixedIncomeDescription.setText(ZenUtils.getString(R.string.editChallenge_fixed_income_description, ZenUtils.getFormattedSum(mPlannedIncome, BigDecimal.TEN, null)));
            mFixedIncomeValue.setTextColor(ZenUtils.getColor(R.color.black));
            mFixedIncomeInstrument.setTextColor(ZenUtils.getColor(R.color.black));
        }
    }

    // вносим данные дохода в бюджет
    private void updateBudget() {
        // Reads the typed number before the field is reformatted as money, since formatting
        // changes the text that getSum would parse.
        mBudgetIncome = mFixedIncomeValue.getSum();
        mFixedIncomeValue.setSumInMoneyFormat();
        updateView();
    }

    private void reloadData() {
        // The database query and widget data fetch run off the UI thread; every field assignment
        // is deferred to runOnMainThread so that views and members are only touched on the main
        // thread.
        DalreTra.runInBackground(() -> {
            User user = Profile.getUser();
            assert user != null;
            BaseBudgetWidgetViewHolder.BudgetData data = BaseBudgetWidgetViewHolder.fetchData(user.currency, new Date());
            // If no budget data is returned for the user's currency and today, nothing is loaded
            // and the form keeps its initial state.
            if (data != null) {
                // данные о доходах
                BaseBudgetWidgetViewHolder.IncomeData incomeData = data.getIncomeData();
                // получим данные о сбережениях
                data.getSavingsData();
                // получим данные от начала периода
                data.getFromStartDateData();

                // инормация об исходных настройках
                Settings settings;
                Challenge challenge;
                boolean insertSettings = false;
                Cursor c = null;
                String[] bindArgs = new String[] {String.valueOf(Profile.getRoleId()), "50/20/30"};
                try {
                    // Looks up at most one challenge of this type for the current role; the role
                    // id and type go in as bind arguments rather than being built into the SQL
                    // string.
                    c = WorkWithDataBase.getDb().rawQuery("SELECT * FROM \"challenge\" WHERE user = ? AND type = ? LIMIT 1", bindArgs);
                    if (c.moveToFirst()) {
                        challenge = new Challenge();
                        challenge.fromCursor(c);
                        settings = new Settings();
                        settings.fromJsonString(challenge.settings);
                    } else {
                        // No stored row yet: a challenge is built in memory only, with defaults
                        // fixed 50, flexible 30 and savings 20, and is marked as inserted on the
                        // main thread so that its first save creates the row.
                        insertSettings = true;
                        // значения по-умолчанию
                        settings = new Settings(50, 30, 20);
                        // новая запись
                        ContentValues cv = new ContentValues();
                        cv.put("id", "50/20/30");
                        cv.put("changed", ZenDate.getUnixTimestamp());
                        cv.put("user", Profile.getRoleId());
                        cv.put("type", "50/20/30");
                        cv.put("active", true);
                        cv.put("settings", settings.toString());
                        challenge = new Challenge();
                        challenge.fromContentValues(cv);
                    }

                    // определим доход
                    BigDecimal budgetIncome;
                    // если выставлено ручное управление
                    if (incomeData.incomeLock) {
                        // доход из разницы
                        budgetIncome = incomeData.incomeDelta;
                    } else {
                        budgetIncome = incomeData.incomePlanned.add(incomeData.incomeProcessed);
                        if (incomeData.incomeDelta != null) budgetIncome = budgetIncome.add(incomeData.incomeDelta);
                    }

                    // Local values are copied into final variables so the main-thread lambda can
                    // capture them.
                    final BigDecimal fCurrentIncome = incomeData.incomeCurrent;
                    final BigDecimal fPlannedIncome = incomeData.incomePlanned;
                    final Settings fSettings = settings;
                    final Challenge fChallenge = challenge;
                    final boolean fInsertSettings = insertSettings;
                    final BigDecimal fBudgetIncome = budgetIncome;
                    DalreTra.runOnMainThread(() -> {
                        mPlannedIncome = fPlannedIncome;
                        mCurrentIncome = fCurrentIncome;
                        mChallenge = fChallenge;
                        mSettings = fSettings;
                        // The loaded income is kept twice: mBudgetIncome follows edits, while
                        // mBudgetIncomeOld stays fixed so save can apply only the difference.
                        mBudgetIncomeOld = fBudgetIncome;
                        mBudgetIncome = fBudgetIncome;
                        if (fInsertSettings) {
                            mChallenge.setInserted();
                        }
                        updateView();
                    });
                } catch (Exception e) {
                    // Query or parse failures are reported and the form is left unchanged; the
                    // cursor is closed in finally on both paths.
                    DalreTra.reportException(e);
                } finally {
                    if (c != null) c.close();
                }
            }
        });
    }

    // проверка полей, формируем объект настроек из данных формы
    private boolean validateForm() {
        if (mSettings != null) {
            try {
                // An empty or non-numeric percentage makes Integer.valueOf throw, which is caught
                // below and shown as an input error.
                mSettings.fixed = Integer.valueOf(mFixedValue.getText().toString());
                mSettings.flexible = Integer.valueOf(mFlexibleValue.getText().toString());
                mSettings.savings = Integer.valueOf(mSavingsValue.getText().toString());

                // The income is committed before the percentage check, so mBudgetIncome holds the
                // typed value even when validation fails.
                updateBudget();

                // The three percentages must add up to exactly 100; 50 + 30 + 20 passes, while 50
                // + 30 + 30 = 110 shows the error toast.
                if (mSettings.fixed + mSettings.flexible + mSettings.savings != 100) {
                    Toast.makeText(getContext(), getString(R.string.challenge_invalidPercentsSum), Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            } catch (Exception e) {
                Toast.makeText(getContext(), getString(R.string.input_error), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return false;
    }

    // сохранение данных
    private void save() {
        if (mChallenge != null && validateForm()) {
            // The challenge is saved before the budget update starts, and both happen only after
            // validation has filled mSettings from the form.
            mChallenge.settings = mSettings.toJsonString();
            mChallenge.save();
            final BigDecimal income = ZenUtils.notNull(mBudgetIncome, BigDecimal.ZERO);
            final BigDecimal incomeOld = ZenUtils.notNull(mBudgetIncomeOld, BigDecimal.ZERO);
            DalreTra.runInBackground(() -> {
                Budget budget = Budget.getTotalIncomeBudget();
                if (budget != null) {
                    // A locked budget takes the new income as it is; an unlocked one is shifted by
                    // the difference, e.g. budget 5000, old 1000 and new 1200 give 5200.
                    if (Boolean.TRUE.equals(budget.incomeLock)) {
                        budget.income = income;
                    } else {
                        budget.income = budget.income.add(income).subtract(incomeOld);
                    }
                    budget.save();
                }
            });
            // закрываем экран
            getActivity().finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the save item is handled here and reported as consumed; every other item goes to
        // the superclass.
        if (item.getItemId() == R.id.save_item) {
            save();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);
        // The save menu is inflated only into an empty menu, so repeated toolbar setup does not
        // add duplicate items.
        if (menu.size() == 0) {
            inflater.inflate(R.menu.save, menu);
        }
    }

    /**
     * Класс-контейнер данных из формы
     */
    public class Settings {

        /**
         * These keys name the JSON properties that toJsonString writes and fromJsonString reads
         * back.
         */
        static final String COLUMN_FIXED = "fixed";
        static final String COLUMN_FLEXIBLE = "flexible";
        static final String COLUMN_SAVINGS = "savings";

        int fixed; // фиксированные траты
        int flexible; // гибкие траты
        int savings; // сбережения

        /**
         * constructor
         *
         * @param fixed    фиксированные траты
         * @param flexible гибкие траты
         * @param savings  сбережения
         */
        public Settings(int fixed, int flexible, int savings) {
            this.fixed = fixed;
            this.flexible = flexible;
            this.savings = savings;
        }

        /**
         * Пустой конструктор
         */
        public Settings() {
        }

        /**
         * Преобразуем в строку в формате JSON
         *
         * @return данные формы в формате JSON
         */
        String toJsonString() {
            // Returns null if building the JSON fails, and save then stores that null as the
            // settings.
            String result = null;
            try {
                JSONObject obj = new JSONObject();
                obj.put(COLUMN_FIXED, fixed);
                obj.put(COLUMN_FLEXIBLE, flexible);
                obj.put(COLUMN_SAVINGS, savings);
                result = obj.toString();
            } catch (Exception e) {
                // пока ничего не делаем
            }
            return result;
        }

        /**
         * Reads the keys in order; if parsing fails or a key is missing, the exception is reported
         * and any field not yet read keeps its previous value, which is 0 for a freshly created
         * Settings.
         */
        void fromJsonString(String json) {
            try {
                JSONObject obj = new JSONObject(json);
                fixed = obj.getInt(COLUMN_FIXED);
                flexible = obj.getInt(COLUMN_FLEXIBLE);
                savings = obj.getInt(COLUMN_SAVINGS);
            } catch (Exception e) {
                DalreTra.reportException(e);
            }
        }

    }

}
