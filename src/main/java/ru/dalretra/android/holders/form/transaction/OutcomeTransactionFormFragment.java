/*
 * Outcome variant of the simple transaction form: it fixes the direction to outcome, uses the
 * simple layout and labels the payee field as a place.
 */
package ru.dalretra.android.holders.form.transaction;

import ru.dalretra.android.R;
import ru.dalretra.android.tableobjects.MoneyObject;

public class OutcomeTransactionFormFragment extends SimpleTransactionFormFragment {
    @Override
    public MoneyObject.Direction getDirection() {
        return MoneyObject.Direction.outcome;
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    protected int getLayout() {
        return R.layout.transaction_form_simple;
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
    }

    @Override
    protected void fillFields() {
        super.fillFields();
        // Runs after super.fillFields so the payee view is already bound.
        payee.setHint(R.string.editTransaction_place);
    }
}
