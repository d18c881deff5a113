/*
 * A form for editing the current role's single "sum_for_period" challenge. On creation it loads
 * the stored challenge row on a background thread, parses its JSON settings into a Settings object
 * and fills the views on the main thread. When the save menu item is chosen, validateForm copies
 * the view values back into mSettings, save serializes them to JSON and stores them on the
 * challenge, and the host activity is finished.
 */
package ru.dalretra.android.fragments;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.helpshift.support.Support;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONObject;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.holders.PredictionViewHolder;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Challenge;
import ru.dalretra.android.tableobjects.User;
import ru.dalretra.android.widget.DatePicker;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.android.widget.Spinner;
import ru.dalretra.android.widget.TextView;

public class EditSumForPeriodChallengeFragment extends ZenFragment
{
    /**
     * The spinner position is used as an index into this array in both directions, so the order
     * here must match the spinner's item order: position 0 is "day", position 1 is "month".
     */
    private static final String[] INTERVALS = {"day", "month"};

    private EditText                mSum;
    private DatePicker              mStartDate;
    private Spinner                 mInterval;
    private EditText                mCount;
    private SwitchCompat            mFlexibleOnlySelector;
    private RadioGroup              mModeRadioGroup;

    /**
     * Replaced as a whole by reloadData when a valid stored row is found; otherwise it keeps these
     * defaults until validateForm fills it from the views.
     */
    private Settings                mSettings = new Settings();
    /**
     * Stays null until a stored row is loaded or validateForm creates a new challenge.
     */
    private Challenge               mChallenge = null;

    public static final String METHOD_CUMULATIVE_TOTAL = "cumulative";
    public static final String METHOD_AVERAGE_VALUE = "average";

    /**
     * The values of one challenge, round-tripped through the JSON text kept in Challenge.settings
     * under the COLUMN_* keys.
     */
    public static class Settings
    {
        static final String COLUMN_SUM = "sum";
        static final String COLUMN_START_DATE = "startDate";
        static final String COLUMN_END_DATE = "endDate";
        static final String COLUMN_INTERVAL = "interval";
        static final String COLUMN_COUNT = "count";
        static final String COLUMN_FLEXIBLE_ONLY = "flexibleOnly";
        static final String COLUMN_METHOD = "method";

        public BigDecimal sum = BigDecimal.ZERO;
        public Date startDate;
        public Date endDate;
        public String interval;
        public int count;
        public boolean flexibleOnly = false;
        public @NonNull String method = METHOD_CUMULATIVE_TOTAL;

        /**
         * Returns null if any put throws. A date that cannot be formatted is written as JSON null
         * instead of failing the whole object.
         */
        @Nullable String toJsonString() {
            try {
                JSONObject obj = new JSONObject();
                obj.put(COLUMN_SUM, sum.doubleValue());
                obj.put(COLUMN_INTERVAL, interval);
                obj.put(COLUMN_COUNT, count);
                obj.put(COLUMN_FLEXIBLE_ONLY, flexibleOnly);
                obj.put(COLUMN_METHOD, method);
                try{
                    obj.put(COLUMN_START_DATE, ZenDate.format("_yyyy_-_MM_-_dd_", startDate));
                } catch (Exception x) {
                    obj.put(COLUMN_START_DATE, JSONObject.NULL);
                }
                try{
                    obj.put(COLUMN_END_DATE, ZenDate.format("_yyyy_-_MM_-_dd_", endDate));
                } catch (Exception x) {
                    obj.put(COLUMN_END_DATE, JSONObject.NULL);
                }
                return obj.toString();
            } catch (Exception e) {}
            return null;
        }

        /**
         * The sum is read with getString, which also accepts the number that toJsonString writes.
         * If a required key (sum, interval, count) is missing, the exception is reported and
         * fields assigned before it keep their new values. A missing or null flexibleOnly becomes
         * false and a missing method becomes cumulative.
         */
        public void fromJsonString(String string) {
            try {
                JSONObject obj = new JSONObject(string);
                sum = new BigDecimal(obj.getString(COLUMN_SUM));
                interval = obj.getString(COLUMN_INTERVAL);
                count = obj.getInt(COLUMN_COUNT);
                flexibleOnly = !obj.isNull(COLUMN_FLEXIBLE_ONLY) && obj.getBoolean(COLUMN_FLEXIBLE_ONLY);
                method = !obj.isNull(COLUMN_METHOD) ?
                        obj.getString(COLUMN_METHOD) : METHOD_CUMULATIVE_TOTAL;
                // Each date is parsed separately, so one bad date leaves only that date null.
                try {
                    startDate = new Date(ZenDate.parse(obj.getString(COLUMN_START_DATE), "yyyy-MM-dd"));
                } catch (Exception x) {
                    startDate = null;
                }
                try{
                    endDate = new Date(ZenDate.parse(obj.getString(COLUMN_END_DATE), "yyyy-MM-dd"));
                } catch (Exception x) {
                    endDate = null;
                }
            } catch (Exception e) {
                DalreTra.reportException(e);
            }
        }

        /**
         * endDate and method are not checked. A zero or negative count makes the settings invalid.
         */
        public boolean isValid() {
            return sum != null && interval != null && startDate != null && count > 0;
        }
    }

    @Override
    @Nullable public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View  v = inflater.inflate(getLayout(), container, false);

        mSum = (EditText) v.findViewById(R.id.sum);
        mStartDate = (DatePicker) v.findViewById(R.id.start_date);
        // The past can be modified only.
        mStartDate.setMaxDate(new Date());
        mStartDate.setText(getString(R.string.today));
        mInterval = (Spinner) v.findViewById(R.id.interval);
        // Position 0 selects "day" in INTERVALS.
        mInterval.setSelection(0); // Default value
        mCount = (EditText) v.findViewById(R.id.offset);
        User user = Profile.getUser();
        assert user != null;
        ((TextView) v.findViewById(R.id.instrument)).setText(user.getInstrument().getSymbol());
        mFlexibleOnlySelector = (SwitchCompat) v.findViewById(R.id.flexible_only_selector);
        mModeRadioGroup = (RadioGroup) v.findViewById(R.id.radio_group);
        mModeRadioGroup.check(R.id.cumulative_total);

        // The FAQ view is only opened on API 14 and above. Below that, the button and its
        // separator are hidden instead.
        v.findViewById(R.id.help).setOnClickListener(v1 -> {
            if (Build.VERSION.SDK_INT >= 14) {
                Support.showSingleFAQ(
                        getActivity(), "17");
            }
        });
        if (Build.VERSION.SDK_INT < 14) {
            v.findViewById(R.id.help).setVisibility(View.GONE);
            v.findViewById(R.id.separator).setVisibility(View.GONE);
        }
        // Called last so that every view field is bound before updateView can run from the load.
        reloadData();
        return v;
    }

    @Override
    protected int getLayout() {
        return R.layout.challenge_form_sum_for_period;
    }

    private void updateView() {
        // Writes every view from mSettings. An interval not in INTERVALS gives position -1 from
        // getPositionInArray.
        mSum.setText(ZenUtils.getFormattedSum(mSettings.sum, BigDecimal.TEN, false));
        mStartDate.setDate(mSettings.startDate);
        mStartDate.setText(ZenDate.format("_dd_._MM_._yyyy_", mSettings.startDate));
        mInterval.setSelection(getPositionInArray(mSettings.interval, INTERVALS));
        mCount.setText(String.valueOf(mSettings.count));
        mFlexibleOnlySelector.setChecked(mSettings.flexibleOnly);
        mModeRadioGroup.check(METHOD_AVERAGE_VALUE.equals(mSettings.method) ?
                R.id.average_value : R.id.cumulative_total);
    }

    private void reloadData()
    {
        // The query runs off the main thread. Only the finished objects are handed to the main
        // thread, where the fields and views are updated together.
        DalreTra.runInBackground(() -> {
            if (Profile.getUser() == null)
                return;

            String sql = "SELECT * FROM \"challenge\" WHERE user = ? AND type = ? LIMIT 1";
            String[] params = {String.valueOf(Profile.getRoleId()), "sum_for_period"};

            Cursor cursor = null;
            Challenge challenge = new Challenge();
            Settings settings = new Settings();
            try {
                cursor = WorkWithDataBase.getDb().rawQuery(sql, params);

                // The loop runs at most once because both paths end in break; it acts as an if
                // that can bail out early. A missing row or invalid settings leave the form on its
                // defaults.
                while (cursor.moveToFirst()) {
                    challenge.fromCursor(cursor);
                    settings.fromJsonString(challenge.settings);
                    if (!settings.isValid())
                        break;
                    // The stored start date is replaced with the value computed by
                    // getCurrentStartDate for the current date before it is shown.
                    settings.startDate = PredictionViewHolder.Companion.getCurrentStartDate(settings, new Date());
                    DalreTra.runOnMainThread(() -> {
                        mSettings = settings;
                        mChallenge = challenge;
                        updateView();
                    });
                    break;
                }

            } catch (Exception e) {
                DalreTra.reportException(e);
            } finally {
                // The cursor is closed even when parsing throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        });
    }

    // Shows a toast and returns false if the form is invalid
    private boolean validateForm()
    {
        // Any exception in parsing, for example non-numeric text or a spinner position of -1
        // giving an out-of-range index into INTERVALS, ends in the generic input_error toast and a
        // false result. mSettings fields assigned before a failing check keep their new values.
        boolean result = false;

        try {
            if (mSettings == null)
                mSettings = new Settings();
            if (mChallenge == null) {
                mChallenge = new Challenge();
                mChallenge.type = "sum_for_period";
            }
            // A challenge with no id gets the type string as its id and is marked as inserted.
            if (mChallenge.id == null) {
                mChallenge.id = mChallenge.type;
                mChallenge.setInserted();
            }
            mChallenge.user = Profile.getRoleId();

            // An empty field becomes "0", so it is rejected by the positive-sum check below, as
            // are "0" and "-5".
            mSettings.sum = new BigDecimal(mSum.getText().toString().equals("") ? "0" : mSum.getText().toString());
            if (BigDecimal.ZERO.compareTo(mSettings.sum) >= 0) {
                Toast.makeText(getContext(), getString(R.string.editChallenge_sum_input_error), Toast.LENGTH_SHORT).show();
                return false;
            }
            mSettings.startDate = mStartDate.getDate().getTime();
            mSettings.interval = INTERVALS[mInterval.getSelectedItemPosition()];
            // Empty text becomes 0, and zero is the only count rejected here.
            mSettings.count = Integer.parseInt(mCount.getText().toString().equals("") ? "0" : mCount.getText().toString());
            if (0 == mSettings.count) {
                Toast.makeText(getContext(), getString(R.string.editChallenge_count_input_error), Toast.LENGTH_SHORT).show();
                return false;
            }
            // Rejects a start date later than today, matching the picker's max date.
            if (ZenDate.compareDate(mSettings.startDate, new Date()) > 0) {
                Toast.makeText(getContext(), getString(R.string.editChallenge_date_input_error), Toast.LENGTH_SHORT).show();
                return false;
            }

            mSettings.flexibleOnly = mFlexibleOnlySelector.isChecked();
            mSettings.method = mModeRadioGroup.getCheckedRadioButtonId() == R.id.average_value ?
                    METHOD_AVERAGE_VALUE : METHOD_CUMULATIVE_TOTAL;

            result = true;

        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.input_error), Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    private void save()
    {
        // Validation fills mSettings and mChallenge first. Nothing is saved if validation or
        // serialization fails.
        if (!validateForm() || mSettings.toJsonString() == null)
            return;

        mChallenge.settings = mSettings.toJsonString();
        mChallenge.save();

        // Closes the editing screen only after the challenge has been saved.
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        // The save item is consumed here. Every other item is passed to the superclass.
        if (i == R.id.save_item) {
            save();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);

        // Inflates the save menu only when the superclass added nothing, so repeated calls do not
        // add duplicate items.
        if (menu.size() == 0) {
            inflater.inflate(R.menu.save, menu);
        }
    }

    /**
     * Linear search returning the first matching index, or -1 for a null or unknown string; for
     * example "month" in INTERVALS gives 1.
     */
    private int getPositionInArray(String string, String[] arr)
    {
        int position = -1;
        if (string != null)
            for (int i = 0; i < arr.length; i++)
                if (string.equals(arr[i])) {
                    position = i;
                    break;
                }
        return position;
    }
}
