/*
 * Drives the transfer form, where money leaves one user account and enters another, each side with
 * its own sum and currency label. fillFields links the two account spinners to each other and
 * attaches a sum copier to each amount field. Each copier's behaviour depends on whether the two
 * currency labels match, and any label change refreshes that flag. update fills both spinners from
 * one account list, and save parses both sums and reads both selections into the object before the
 * parent saves. validateInputValues then rejects a zero on either side.
 */
package ru.dalretra.android.holders.form.transaction;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.RelativeLayout;

import java.math.BigDecimal;
import java.util.HashSet;

import ru.dalretra.android.R;
import ru.dalretra.android.fragments.EditFragment;
import ru.dalretra.android.support.CurrencySetter;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.SpinnerCollisionController;
import ru.dalretra.android.support.SumCopier;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.android.widget.Spinner;
import ru.dalretra.android.widget.TextView;

public class TransferTransactionFormFragment extends TransactionFormFragment {
    public EditText income;
    public EditText outcome;
    public TextView incomeInstrument;
    public TextView outcomeInstrument;
    public Spinner<Account> incomeAccount;
    public Spinner<Account> outcomeAccount;
    /**
     * Both copiers are built once in updateSumCopiers, and later label changes update them in
     * place so the listeners already attached stay valid.
     */
    private SumCopier mIncomeSumCopier;
    private SumCopier mOutcomeSumCopier;

    @Override
    protected void fillFields() {
        super.fillFields();
        income = (EditText) view.findViewById(R.id.income);
        incomeInstrument = (TextView) view.findViewById(R.id.income_instrument);
        incomeAccount = (Spinner<Account>) view.findViewById(R.id.income_account);
        ((RelativeLayout.LayoutParams) income.getLayoutParams()).leftMargin = ZenUtils.adjustSize(((RelativeLayout.LayoutParams) income.getLayoutParams()).leftMargin);
        ((RelativeLayout.LayoutParams) incomeAccount.getLayoutParams()).leftMargin = ZenUtils.adjustSize(((RelativeLayout.LayoutParams) incomeAccount.getLayoutParams()).leftMargin);

        outcome = (EditText) view.findViewById(R.id.outcome);
        outcomeInstrument = (TextView) view.findViewById(R.id.outcome_instrument);
        outcomeAccount = (Spinner<Account>) view.findViewById(R.id.outcome_account);
        // Each spinner's controller gets the other spinner plus a setter for its own currency
        // label.
        outcomeAccount.setEventListener(new SpinnerCollisionController<>(incomeAccount, new CurrencySetter(outcomeInstrument)));
        incomeAccount.setEventListener(new SpinnerCollisionController<>(outcomeAccount, new CurrencySetter(incomeInstrument)));

        // Creates both copiers and must run before the listeners are added, or the fields would
        // get null watchers.
        updateSumCopiers();
        // The outcome field's copier is built around the income field, and the income field's
        // copier around the outcome field.
        outcome.addTextChangedListener(mOutcomeSumCopier);
        income.addTextChangedListener(mIncomeSumCopier);

        TextWatcher onInstrumentChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateSumCopiers();
            }
        };
        // A single watcher serves both labels, so a change to either one recomputes the shared
        // flag.
        incomeInstrument.addTextChangedListener(onInstrumentChangedListener);
        outcomeInstrument.addTextChangedListener(onInstrumentChangedListener);
    }

    private void updateSumCopiers() {
        // Compares the labels as plain text, not the accounts behind them.
        boolean instrumentIdentity = incomeInstrument.getText().toString().equals(outcomeInstrument.getText().toString());

        if (mIncomeSumCopier != null) {
            mIncomeSumCopier.setInstrumentIdentity(instrumentIdentity);
        } else {
            mIncomeSumCopier = new SumCopier(outcome, false, instrumentIdentity);
        }

        if (mOutcomeSumCopier != null) {
            mOutcomeSumCopier.setInstrumentIdentity(instrumentIdentity);
        } else {
            mOutcomeSumCopier = new SumCopier(income, true, instrumentIdentity);
        }
    }

    @Override
    public void update() {
        HashSet<String> included = new HashSet<>();
        // The object's current accounts, except nulls and the debt account, are passed to
        // getUserAccounts as included ids.
        if (object.incomeAccount != null && !object.incomeAccount.equals(Profile.getDebtAccountId())) {
            included.add(object.incomeAccount);
        }
        if (object.outcomeAccount != null && !object.outcomeAccount.equals(Profile.getDebtAccountId())) {
            included.add(object.outcomeAccount);
        }
        accounts = getUserAccounts(included, true);
        // Both spinners share one adapter instance.
        incomeAccount.setAdapter(accounts);
        outcomeAccount.setAdapter(accounts);
    }

    @Override
    public MoneyObject save() {
        try {
            // Each sum is parsed on its own, and a blank or unparseable field stores zero, which
            // validateInputValues later rejects.
            object.income = ZenUtils.parseExpressionSum(income.getText().toString());
        } catch (Exception e) {
            object.income = BigDecimal.ZERO;
        }
        try {
            object.outcome = ZenUtils.parseExpressionSum(outcome.getText().toString());
        } catch (Exception e) {
            object.outcome = BigDecimal.ZERO;
        }

        // Both spinners need a selected account here.
        object.incomeAccount = incomeAccount.getSelectedItem().id;
        object.outcomeAccount = outcomeAccount.getSelectedItem().id;

        return super.save();
    }

    @Override
    public int getState() {
        return MoneyObject.Direction.transfer.ordinal();
    }

    @Override
    protected int getLayout() {
        return R.layout.transaction_form_transfer;
    }

    public void validateInputValues() throws EditFragment.ValidationException {
        // compareTo is used because BigDecimal.equals also compares scale, so 0.00 would not match
        // ZERO. The check relies on save having already set both sums.
        if (object.outcome.compareTo(BigDecimal.ZERO) == 0 || object.income.compareTo(BigDecimal.ZERO) == 0) {
            EditFragment.ValidationException validationException = new EditFragment.ValidationException();
            validationException.message = ZenUtils.getString(R.string.editTransaction_enterSum);
            throw validationException;
        }
    }
}
