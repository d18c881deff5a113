/*
 * Lets the user pick a currency in a spinner preselected with the user's current instrument, and
 * applies the choice when the done button is pressed. done reads the chosen instrument id on the
 * calling thread. In the background it then writes that id to the user, the debt account and every
 * other account, and finally it finishes the step on the main thread through the inherited done.
 */
package ru.dalretra.android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.FutureTask;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.WizardActivity;
import ru.dalretra.android.adapters.InstrumentsAdapter;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.widget.Spinner;
import ru.dalretra.android.widget.TextView;

public class WizardCurrencyFragment extends ZenFragment implements WizardActivity.WizardFragment {
    protected Spinner mCurrencyPicker;
    /**
     * Created in onCreate, so the spinner of each recreated view reuses the same adapter.
     */
    protected InstrumentsAdapter mInstrumentsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstrumentsAdapter = new InstrumentsAdapter();
    }

    @Override
    public FutureTask<Boolean> shouldStartInActivity(WizardActivity context) {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_currency_fragment, container, false);
        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        TextView title = (TextView) view.findViewById(R.id.title);
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto_medium.ttf");
        title.setTypeface(typeFace);

        mCurrencyPicker = (Spinner) view.findViewById(R.id.instrument);
        mCurrencyPicker.setAdapter(mInstrumentsAdapter);
        // Preselects the spinner row whose instrument matches the user's current one.
        mCurrencyPicker.setSelection(mInstrumentsAdapter.getItemPosition(Profile.getUser().getInstrument()));

        return view;
    }

    @Override
    public void done(final Object... arguments) {
        // The selection is read before the work moves to the background thread, while still on the
        // thread that handled the click.
        final Long instrumentId = ((Instrument) mCurrencyPicker.getSelectedItem()).lid;

        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // One timestamp is shared by the user and all non-debt accounts, so their
                    // changed fields match.
                    Long changed = ZenDate.getUnixTimestamp();

                    // Устанавливаем валюту пользователя
                    Profile.getUser().currency = instrumentId;
                    Profile.getUser().changed = changed;
                    Profile.getUser().saveNow();

                    // Обработка системного счёта с долгами
                    Account debt = Profile.getAccount(Profile.getDebtAccountId());
                    // The debt account is updated through setInstrument and saved without its
                    // changed field being set here.
                    debt.setInstrument(instrumentId);
                    debt.saveNow();

                    // Меняем валюту всех счетов
                    for (Account account : Profile.accounts.values()) {
                        // The identity check skips the debt account, which was already updated
                        // above.
                        if (account != debt) {
                            account.instrument = instrumentId;
                            account.changed = changed;
                            account.saveNow();
                        }
                    }
                } catch (Exception ex) {
                    // An exception stops the remaining saves and is reported, but the step still
                    // finishes below.
                    DalreTra.reportException(ex);
                }

                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, even when saving failed.
                        WizardCurrencyFragment.super.done(arguments);
                    }
                });
            }
        });
    }

    @Override
    public String getScreenName() {
        return "Визард выбор валюты";
    }
}
