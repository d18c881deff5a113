/*
 * Lets the user pick an outcome account and an income account for the savings widget, and stores
 * the pair as JSON in shared preferences. Accounts that have a plugin connection are read from the
 * database on an io thread, cached in mAccounts and bound to two spinners. Picking an outcome
 * account rebuilds the income list from that account's company. The save menu item checks both
 * picks, writes the JSON, finishes the activity and posts a saved event. The static getSettings
 * reads the pair back and clears it when either account no longer resolves.
 */
package ru.dalretra.android.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.PluginConnectionActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.widget.Spinner;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SavingsWidgetSettingsFragment extends ZenFragment {
    private final static String SETTINGS_SAVINGS_WIDGET = "SETTINGS_SAVINGS_WIDGET";
    private List<Account> mAccounts;
    private Spinner mIncomeSpinner, mOutcomeSpinner;
    private View mZeroStateLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        mIncomeSpinner = (Spinner) view.findViewById(R.id.income_account);
        mOutcomeSpinner = (Spinner) view.findViewById(R.id.outcome_account);
        mZeroStateLayout = view.findViewById(R.id.zero_state_layout);

        view.findViewById(R.id.add_connection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the plugin connection screen and finishes this host activity, so it is not
                // left beneath that screen.
                getLastActivity().startActivity(new Intent(getContext(), PluginConnectionActivity.class));
                getActivity().finish();
            }
        });

        loadData();

        return view;
    }

    @Override
    protected int getLayout() {
        return R.layout.widget_savings_settings;
    }

    private void loadData() {
        // Accounts are queried once per fragment instance; if the view is created again, the
        // cached list is reused without a new query.
        if (mAccounts == null) {
            loadAccounts()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<Account>>() {
                        @Override
                        public void call(List<Account> accounts) {
                            mAccounts = accounts;
                            // -1 means the user has not picked anything yet, so displayData
                            // restores the saved outcome account.
                            displayData(-1, accounts);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A failed query shows the zero state instead of an empty form;
                            // loadAccounts has already reported the error.
                            showZeroState();
                        }
                    });
        } else {
            displayData(-1, mAccounts);
        }
    }

    private Observable<List<Account>> loadAccounts() {
        return Observable.create(new Observable.OnSubscribe<List<Account>>() {
            @Override
            public void call(Subscriber<? super List<Account>> subscriber) {
                Cursor c = null;
                try {
                    // Only accounts with a non-null pluginConnection are offered, and columns are
                    // read by index in select order: id, company, title.
                    c = WorkWithDataBase.getDb().rawQuery("SELECT id, company, title FROM `account` WHERE pluginConnection NOT NULL", null);
                    List<Account> result = new ArrayList<>();
                    while (c.moveToNext()) {
                        Account account = new Account();
                        account.id = c.getString(0);
                        account.company = c.getLong(1);
                        account.title = c.getString(2);
                        result.add(account);
                    }
                    // On success onNext is followed by onCompleted; any exception is reported and
                    // passed to onError instead, and the cursor is closed on both paths.
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    DalreTra.reportException(e);
                    subscriber.onError(e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

            }
        });
    }

    /**
     * selectedOutcomeAccountPosition is -1 on the first load and the spinner index when the user
     * changes the outcome account.
     */
    private void displayData(final int selectedOutcomeAccountPosition, final List<Account> accounts) {
        if (accounts.size() == 0) {
            showZeroState();
            return;
        } else {
            // mMenu can still be null here if the toolbar menu is not built yet; in that case
            // onCreateToolbarOptionsMenu decides the save item's visibility from mAccounts.
            if (mMenu != null) {
                mMenu.getItem(0).setVisible(true);
            }
        }
        final Settings settings = getSettings();
        int outcomePosition;
        // A user pick wins; otherwise the saved outcome id is looked up. Missing settings and an
        // id that is not in the list both fall back to index 0. For example, a saved id at index 2
        // gives 2, and an absent id gives -1, which becomes 0.
        if (selectedOutcomeAccountPosition < 0) {
            if (settings == null) {
                outcomePosition = 0;
            } else {
                int position = getAccountPositionById(settings.outcomeAccountId, accounts);
                outcomePosition = position >= 0 ? position : 0;
            }
        } else {
            outcomePosition = selectedOutcomeAccountPosition;
        }
        final int finalOutcomePosition = outcomePosition;
        // Income accounts are the other accounts of the outcome account's company
        Observable.from(accounts)
                .filter(new Func1<Account, Boolean>() {
                    @Override
                    public Boolean call(Account account) {
                        // For accounts A and B in company 1 and C in company 2, with A as outcome,
                        // the income list is just B. An outcome account with no sibling in its
                        // company gives an empty income list.
                        return account.company.equals(accounts.get(finalOutcomePosition).company) &&
                                !account.id.equals(accounts.get(finalOutcomePosition).id);
                    }
                })
                .toList()
                .subscribe(new Action1<List<Account>>() {
                    @Override
                    public void call(List<Account> incomeAccounts) {
                        // Both adapters are rebuilt on every call, so the income spinner always
                        // matches the current outcome account.
                        mOutcomeSpinner.setAdapter(new ArrayAdapter<>(DalreTra.getCurrentActivity(), R.layout.popup_list_item, accounts));
                        mIncomeSpinner.setAdapter(new ArrayAdapter<>(DalreTra.getCurrentActivity(), R.layout.popup_list_item, incomeAccounts));
                        // The listener is cleared while the outcome selection is set in code and
                        // reinstalled afterwards, so only later selections reach displayData.
                        mOutcomeSpinner.setEventListener(null);
                        mOutcomeSpinner.setSelection(finalOutcomePosition);

                        // After a user change the income pick resets to the first entry, because
                        // the income list itself has changed; only the first load restores the
                        // saved income id.
                        if (selectedOutcomeAccountPosition >= 0 || settings == null) {
                            mIncomeSpinner.setSelection(0);
                        } else {
                            mIncomeSpinner.setSelection(getAccountPositionById(settings.incomeAccountId, incomeAccounts));
                        }
                        mOutcomeSpinner.setEventListener(new Spinner.EventListener() {
                            @Override
                            public void onClick(View view) {
                            }

                            @Override
                            public void onItemSelected(Spinner view, int position) {
                                // Calls displayData again with the picked index and the cached
                                // list, which rebuilds both spinners for the new outcome account.
                                displayData(position, mAccounts);
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DalreTra.reportException(throwable);
                    }
                });
    }

    /**
     * Linear search by id; returns -1 for a null list or when no account matches.
     */
    private int getAccountPositionById(String id, List<Account> accounts) {
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                if (account.id.equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only makes the zero-state layout visible; nothing in this class hides it again.
     */
    private void showZeroState() {
        mZeroStateLayout.setVisibility(View.VISIBLE);
    }


    private void save() {
        Settings settings = new Settings();
        Account incomeAccount = (Account) mIncomeSpinner.getSelectedItem();
        Account outcomeAccount = (Account) mOutcomeSpinner.getSelectedItem();
        // A null selection on either spinner shows a toast and keeps the screen open. Income is
        // checked before outcome.
        if (incomeAccount == null) {
            Toast.makeText(getActivity(), ZenUtils.getString(R.string.widget_savings_invalid_income_account), Toast.LENGTH_SHORT).show();
        } else if (outcomeAccount == null) {
            Toast.makeText(getActivity(), ZenUtils.getString(R.string.widget_savings_invalid_outcome_account), Toast.LENGTH_SHORT).show();
        } else {
            settings.outcomeAccountId = outcomeAccount.id;
            settings.incomeAccountId = incomeAccount.id;
            String json = settings.toJson();
            // toJson returns null when either id is null. In that case nothing is written, but the
            // activity is still finished and the event is still posted.
            if (json != null) {
                SharedPreferences preferences = DalreTra.getSettings();
                preferences.edit().putString(SETTINGS_SAVINGS_WIDGET, json).apply();
            }
            getActivity().finish();
            DalreTra.getEventBus().post(new DashboardFragment.WidgetSettingsSavedEvent());
        }
    }

    /**
     * Returns null if no valid settings are saved
     */
    public static Settings getSettings() {
        SharedPreferences preferences = DalreTra.getSettings();
        Settings settings = new Settings();
        // A missing key yields null, so getSettings returns null without parsing.
        String json = preferences.getString(SETTINGS_SAVINGS_WIDGET, null);
        if (json == null) {
            settings = null;
        } else {
            try {
                settings.fromJson(json);
                // A pair that points to an account Profile.getAccount cannot find is removed from
                // preferences, so later reads return null straight away. A parse error only
                // returns null and leaves the stored string in place.
                if (!validateSettings(settings)) {
                    removeSettings();
                    settings = null;
                }
            } catch (Exception e) {
                DalreTra.reportException(e);
                settings = null;
            }
        }
        return settings;
    }

    /**
     * Both ids must be present, and each must resolve through Profile.getAccount.
     */
    private static boolean validateSettings(Settings settings) {
        return settings != null &&
                settings.incomeAccountId != null &&
                settings.outcomeAccountId != null &&
                Profile.getAccount(settings.incomeAccountId) != null &&
                Profile.getAccount(settings.outcomeAccountId) != null;
    }

    private static void removeSettings() {
        DalreTra.getSettings().edit().remove(SETTINGS_SAVINGS_WIDGET).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // Only the save item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.save_item) {
            save();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);
        mMenu = menu;
        // The save menu is inflated only while the menu is empty, so repeated calls don't add
        // duplicate items. The item stays hidden until displayData finds a non-empty account list.
        if (menu.size() == 0) {
            inflater.inflate(R.menu.save, menu);

            if (mAccounts == null || mAccounts.isEmpty()) {
                menu.getItem(0).setVisible(false);
            }
        }
    }

    /**
     * Holds the two chosen account ids and converts them to and from the JSON string stored under
     * SETTINGS_SAVINGS_WIDGET.
     */
    public static class Settings {
        public String incomeAccountId;
        public String outcomeAccountId;

        private final static String INCOME_ACCOUNT = "incomeAccount";
        private final static String OUTCOME_ACCOUNT = "outcomeAccount";

        String toJson() {
            String json = null;
            if (incomeAccountId != null && outcomeAccountId != null) {
                // With outcome "a1" and income "b2" this produces {"outcomeAccount":"a1",
                // "incomeAccount":"b2"}.
                json = String.format("{\"%s\":\"%s\", \"%s\":\"%s\"}",
                        OUTCOME_ACCOUNT, outcomeAccountId, INCOME_ACCOUNT, incomeAccountId);
            }
            return json;
        }

        void fromJson(String json) throws Exception {
            JSONObject jsonObject = new JSONObject(json);
            // JSONObject.getString throws when a key is missing; getSettings catches that and
            // treats it as no settings.
            outcomeAccountId = jsonObject.getString(OUTCOME_ACCOUNT);
            incomeAccountId = jsonObject.getString(INCOME_ACCOUNT);
        }
    }

}
