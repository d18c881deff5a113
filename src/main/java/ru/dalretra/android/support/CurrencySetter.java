/*
 * Spinner listener that puts the selected account's currency symbol into a label. It then forwards
 * both selections and clicks to an optional delegate, so a screen can keep its own listener while
 * this one updates the label.
 */
package ru.dalretra.android.support;

import android.view.View;

import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.widget.Spinner;
import ru.dalretra.android.widget.TextView;

/**
 * Shows the currency symbol of the account picked in a spinner, then hands the event on to the
 * delegate, if there is one.
 */
public class CurrencySetter implements Spinner.EventListener<Account> {
    private final TextView mInstrumentLabel;
    private final Spinner.EventListener<Account> mDelegate;

    public CurrencySetter(TextView instrumentLabel) {
        // Without a delegate, only the label is kept up to date.
        this(instrumentLabel, null);
    }

    public CurrencySetter(TextView instrumentLabel, Spinner.EventListener<Account> delegate) {
        mInstrumentLabel = instrumentLabel;
        mDelegate = delegate;
    }

    @Override
    public void onItemSelected(Spinner<Account> spinner, int position) {
        Account account = spinner.getSelectedItem();
        // With no account or no instrument, the label gets null text.
        mInstrumentLabel.setText(account != null && account.getInstrument() != null ? account.getInstrument().getSymbol() : null);
        if (mDelegate != null)
            mDelegate.onItemSelected(spinner, position);
    }

    @Override
    public void onClick(View view) {
        if (mDelegate != null)
            mDelegate.onClick(view);
    }
}
