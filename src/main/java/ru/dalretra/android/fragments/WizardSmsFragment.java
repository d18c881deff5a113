/*
 * A wizard step that finds which known companies have sent SMS to the phone, names them in the
 * title, and lets the user pick how far back to parse messages. shouldStartInActivity builds one
 * shared FutureTask that scans the inbox. The task starts only after the activity grants SMS
 * permission on resume, and it fills mCompanies. onCreateView waits on that task to build the
 * title, and three checkboxes act as a radio group that sets mCheckBoxId. A click looks up a lone
 * card account in the background, then parses from a start date, and onStopParsingFromCursor may
 * delete that card before finishing the step with done().
 */
package ru.dalretra.android.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextSwitcher;

import com.android.internal.util.Predicate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.WizardActivity;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Cancellable;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.SMS;
import ru.dalretra.android.widget.CheckBox;
import ru.dalretra.android.widget.TextView;

public class WizardSmsFragment extends SmsFragment implements WizardActivity.WizardFragment {
    /**
     * Id of the selected range option. It starts on the one-month option, and the click handler,
     * listener and startSmsParsing all branch on it.
     */
    protected int mCheckBoxId = R.id.checkbox_parse_month;
    protected CheckBox mParseNoneCheckBox;
    protected CheckBox mParseMonthCheckBox;
    protected CheckBox mParseAllCheckBox;
    /**
     * Id of the only "ccard" account found before parsing. It is null when there were zero or
     * several such accounts, and it is checked again after parsing.
     */
    protected String mDefaultCardId;
    /**
     * The title shows at most this many company names; the scan collects one more so it can tell
     * whether an "etc" suffix is needed.
     */
    private static final int COMPANY_COUNT = 2;
    protected ArrayList<Company> mCompanies;
    /**
     * Below Android 6.0 (M) the SMS permission is granted at install, so reading counts as
     * permitted from the start; on newer systems the permission callback sets it to true.
     */
    private boolean mSmsReadingPermitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    protected FutureTask<Boolean> mTask;

    @Override
    public FutureTask<Boolean> shouldStartInActivity(final WizardActivity activity) {
        // The scan task is built once per fragment, so repeated calls share the same result.
        if (mTask == null) {
            mTask = new FutureTask<>(new Callable<Boolean>() {
                private boolean mHasSms;

                @Override
                public Boolean call() throws Exception {
                    final HashSet<Long> ids = new HashSet<>();
                    final ArrayList<Company> companies = new ArrayList<>();
                    // The predicate is used only for its side effects and returns false for every
                    // message.
                    SMS.find(0, 0, new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            // The scan is cancelled once COMPANY_COUNT + 1 = 3 distinct companies
                            // are collected, enough to decide whether more than two exist.
                            return companies.size() >= COMPANY_COUNT + 1;
                        }
                    }, null, null, new Predicate<SMS>() {
                        @Override
                        public boolean apply(SMS t) {
                            // Profile.getPhones maps a sender to its company ids; senders not in
                            // the map are skipped and do not set mHasSms.
                            final HashSet<Long> companyIds = Profile.getPhones().get(t.sender);
                            if (companyIds != null) {
                                mHasSms = true;
                                // Senders linked to several companies only mark that known SMS
                                // exist. The ids set keeps a company that sent many messages from
                                // being added more than once.
                                if (companyIds.size() <= 1) {
                                    Long id = companyIds.iterator().next();
                                    if (!ids.contains(id)) {
                                        // If building a Company throws, its id is not recorded, so
                                        // a later message from it can try again.
                                        try {
                                            companies.add(new Company(id));
                                            ids.add(id);
                                        } catch (Exception ignore) {
                                        }
                                    }
                                }
                            }
                            return false;
                        }
                    });
                    // The result is published to both the fragment and Profile; the task returns
                    // whether any message from a known sender was seen.
                    mCompanies = companies;
                    Profile.setUserCompanies(companies);
                    return mHasSms;
                }
            });
            // The scan is not run here. On resume, once the SMS permission is granted, the task
            // runs on a new thread; FutureTask.run does nothing after the task has started, so
            // later resumes do not rescan.
            activity.addOnResumeListener(new Runnable() {
                @Override
                public void run() {
                    activity.checkPermission(ZenActivity.PERMISSION_SMS, new ru.dalretra.android.support.Callback() {
                        @Override
                        public void onCompleted(Object... arguments) {
                            mSmsReadingPermitted = true;
                            new Thread(mTask).start();
                        }
                    });
                }
            });
        }
        // A finished scan is returned so the caller sees mHasSms. Otherwise the caller gets an
        // already completed task holding only whether SMS reading is permitted, so this call never
        // blocks.
        if (mTask.isDone()) {
            return mTask;
        } else {
            final FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return mSmsReadingPermitted;
                }
            });
            task.run();
            return task;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCorrectStartBalance = true;
        mAdapter = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_sms_fragment, container, false);
        ((TextView) view.findViewById(R.id.title_label)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto_medium.ttf"));

        //этот текст показывается в заголовке
        if ((mTask != null) && (!mTask.isDone()) && (!mTask.isCancelled())) {
            // This waits on the UI thread for the scan so the title can list companies; on failure
            // mCompanies stays as it was and may be replaced by an empty list below.
            try {
                mTask.get();
            } catch (Exception e) {
                // ничего не делаем, у нас будет пустой список компаний
            }
        }
        if (mCompanies == null) {
            mCompanies = new ArrayList<>();
        }
        int companyCount = 0;
        String companiesText = null;
        for (Company company : mCompanies) {
            companyCount++;
            if (companyCount > COMPANY_COUNT) // показываем только первые два банка/мфо
                break;
            if (companiesText == null)
                companiesText = company.title;
            else
                companiesText += ", " + company.title;
        }
        // Example: with companies A, B, C the argument is " A, B" plus a space and the etc string;
        // with only A it is " A"; with none it is an empty string.
        if (companiesText == null)
            companiesText = "";
        else
            companiesText = " " + companiesText + (mCompanies.size() > COMPANY_COUNT ? " " + getString(R.string.wizard_etc) : "");
        String title = getString(R.string.wizard_parsingTitle_part1, companiesText);
        String subtitle = getString(R.string.wizard_parsingTitle_part2);
        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        TextView subtitleLabel = (TextView) view.findViewById(R.id.subtitle);

        titleLabel.setText(title);
        subtitleLabel.setText(subtitle);

        mParseButton = (TextSwitcher) view.findViewById(R.id.parse_button);

        mParseButton.setInAnimation(AnimationUtils.loadAnimation(inflater.getContext(),
                R.anim.fade_in));
        mParseButton.setOutAnimation(AnimationUtils.loadAnimation(inflater.getContext(),
                R.anim.fade_out));

        mParseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an analytics event naming the chosen option is sent here; startSmsParsing
                // decides whether to parse or finish.
                switch (mCheckBoxId) {
                    case R.id.checkbox_parse_all:
                        DalreTra.reportEvent("wizard_parsing", "all", "");
                        break;
                    case R.id.checkbox_parse_none:
                        DalreTra.reportEvent("wizard_parsing", "none", "");
                        break;
                    case R.id.checkbox_parse_month:
                        DalreTra.reportEvent("wizard_parsing", "1 month", "");
                        break;
                }

                startSmsParsing();
            }
        });
        // A single listener is shared by all three checkboxes so that they behave as a radio
        // group.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            private boolean mSelfCalled = false;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setChecked calls below fire this listener again; the mSelfCalled flag turns
                // those nested calls into no-ops.
                if (!mSelfCalled) {
                    mSelfCalled = true;
                    // Unchecking the current option checks it again, so exactly one option always
                    // stays selected.
                    if (!isChecked) {
                        // так чекбоксы не снимаются
                        buttonView.setChecked(true);
                    } else {
                        // Example: with month selected, checking all sets none to false, month to
                        // false and all to true, and the nested callbacks are ignored.
                        if (buttonView.getId() != mCheckBoxId) {
                            // выбран другой вариант, снимаем остальные чекбоксы
                            mParseNoneCheckBox.setChecked(buttonView == mParseNoneCheckBox);
                            mParseMonthCheckBox.setChecked(buttonView == mParseMonthCheckBox);
                            mParseAllCheckBox.setChecked(buttonView == mParseAllCheckBox);
                        }
                    }
                    mCheckBoxId = buttonView.getId();
                    mSelfCalled = false;
                    // The button text changes only while the button is clickable, which is not the
                    // case during parsing; the "none" option turns the button into a next button.
                    if (mParseButton != null && mParseButton.isClickable()) {
                        if (mCheckBoxId == R.id.checkbox_parse_none) {
                            mParseButton.setCurrentText(getString(R.string.wizard_next));
                        } else {
                            mParseButton.setCurrentText(getString(R.string.sms_parse));
                        }
                    }
                }
            }
        };
        mParseButton.setCurrentText(getString(R.string.sms_parse));
        // Each checkbox is set from mCheckBoxId before its listener is attached, so these initial
        // setChecked calls do not run the listener.
        mParseNoneCheckBox = (CheckBox) view.findViewById(R.id.checkbox_parse_none);
        mParseNoneCheckBox.setChecked(mCheckBoxId == R.id.checkbox_parse_none);
        mParseNoneCheckBox.setOnCheckedChangeListener(listener);
        mParseMonthCheckBox = (CheckBox) view.findViewById(R.id.checkbox_parse_month);
        mParseMonthCheckBox.setChecked(mCheckBoxId == R.id.checkbox_parse_month);
        mParseMonthCheckBox.setOnCheckedChangeListener(listener);
        mParseAllCheckBox = (CheckBox) view.findViewById(R.id.checkbox_parse_all);
        mParseAllCheckBox.setChecked(mCheckBoxId == R.id.checkbox_parse_all);
        mParseAllCheckBox.setOnCheckedChangeListener(listener);
        return view;
    }

    @Override
    public void reloadData() {

    }

    @Override
    public void back() {

    }

    @Override
    public String getScreenName() {
        return "Визард SMS";
    }

    @Override
    protected void onStopParsingFromCursor(SmsCursor cursor) {
        // This re-enables the options and the button that startSmsParsing disabled.
        super.onStopParsingFromCursor(cursor);
        mParseNoneCheckBox.setEnabled(true);
        mParseMonthCheckBox.setEnabled(true);
        mParseAllCheckBox.setEnabled(true);
        if (mParseButton != null) {
            mParseButton.setClickable(true);
        }
        // mDefaultCardId is set only when exactly one card existed before parsing. Example: one
        // card before and two "ccard" accounts after gives ccardCount 2, so the earlier card is
        // deleted; if it is still the only card, it is kept.
        if (mDefaultCardId != null) {
            // если найдено несколько карт, удаляем карту по умолчанию
            String defaultCardID = mDefaultCardId;
            Map<String, Account> accounts = Profile.getAccounts();
            if (accounts != null) {
                int ccardCount = 0;
                for (String accountId : accounts.keySet()) {
                    Account account = accounts.get(accountId);
                    if (account.hasType("ccard")) {
                        ccardCount++;
                    }
                }
                if (ccardCount > 1) { // если несколько карт
                    if (accounts.containsKey(defaultCardID)) { // если карта по умолчанию среди них
                        accounts.get(defaultCardID).delete(); // удаляем карту по умолчанию
                    }
                }
            }
        }
        // done() runs here after parsing, and startSmsParsing calls it directly for the "none"
        // option.
        done();
    }

    @Override
    protected void setProgress(int progress, int max) {
        // A call with max <= 0 and negative progress is ignored. With progress 0 and max 0 the
        // call is forwarded and the button also becomes unclickable.
        if ((max > 0) || (progress >= 0)) {
            super.setProgress(progress, max);
            if (max <= 0) {
                mParseButton.setClickable(false);
            }
        }
    }

    //начать в фоновом режиме парсить SMS
    private void startSmsParsing() {
        // The "none" option skips parsing and completes the step at once.
        if (!(mCheckBoxId == R.id.checkbox_parse_none)) {
            // The clickable check keeps a second click from starting another parse while one is
            // running.
            if (mParseButton == null || mParseButton.isClickable()) {
                mParseNoneCheckBox.setEnabled(false);
                mParseMonthCheckBox.setEnabled(false);
                mParseAllCheckBox.setEnabled(false);
                if (mParseButton != null) {
                    mParseButton.setClickable(false);
                }
                // Example: 31 March at 14:20 becomes 31 March 00:00, then one month earlier;
                // Calendar clamps the day to the 28th or 29th of February.
                final Calendar calendar = GregorianCalendar.getInstance();
                if (!(mCheckBoxId == R.id.checkbox_parse_all)) {
                    // начало дня месяц назад
                    calendar.setTime(new Date());
                    calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
                    calendar.set(GregorianCalendar.MINUTE, 0);
                    calendar.set(GregorianCalendar.SECOND, 0);
                    calendar.set(GregorianCalendar.MILLISECOND, 0);
                    calendar.add(GregorianCalendar.MONTH, -1);
                } else {
                    // ищем по всем SMS
                    calendar.setTimeInMillis(0);
                }
                // The card lookup runs off the UI thread. onPostExecute runs on the UI thread,
                // stores the id, and only then starts parsing, so mDefaultCardId is set before
                // onStopParsingFromCursor reads it.
                ZenUtils.execute(new AsyncTask<Object, Object, String>() {
                    @Override
                    protected String doInBackground(Object... params) {
                        return getDefaultCardId();
                    }

                    @Override
                    protected void onPostExecute(String defaultCardId) {
                        mDefaultCardId = defaultCardId;
                        parseSmsFromDate(calendar.getTime());
                    }
                });
            }
        } else {
            done();
        }
    }

    /**
     * The result is an id only when the query matches exactly one row. Zero rows, several rows, or
     * a reported exception all give null, and the cursor is closed in every case.
     */
    private String getDefaultCardId() {
        String result = null;
        Cursor cursor = null;
        try {
            String query = "SELECT id FROM `account` WHERE type = \"ccard\"";
            cursor = WorkWithDataBase.getDb().rawQuery(query, null);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = cursor.getString(0);
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
