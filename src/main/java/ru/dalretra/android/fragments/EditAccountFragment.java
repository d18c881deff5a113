/*
 * Edits an account: onCreateView binds the form, setObject fills it from the account, and save
 * parses and checks the input, writes it back into the account and saves through the
 * ObjectTable.Context. setObject reads the views, so onCreateView has to run first. The type
 * spinner drives updateTypeFields, which shows or hides the credit limit and sync id sections,
 * both when the user picks a type and when setObject selects one. mOldBalance, taken in setObject,
 * is the base from which save measures a balance change. Sync ids live as extra child views of
 * mSyncIds after its first child, each holding its id in a SyncIdHolder.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.adapters.InstrumentsAdapter;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.holders.list.SyncIdHolder;
import ru.dalretra.android.holders.popup.SyncidEditor;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.support.checkers.AbstractChecker;
import ru.dalretra.android.support.checkers.AccountChecker;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Transaction;

/**
 * Account editor. A new account starts from the entered balance. A changed balance of a stored
 * account is recorded by a correction operation saved together with it, unless the event asks to
 * skip it; then the start balance moves instead. With saveInDb off nothing is written and the
 * edited object only goes to the delegate.
 */
public class EditAccountFragment extends EditFragment<Account, EditAccountFragment.EditEvent, EditFragment.SaveEvent<Account>> {

    /**
     * company only replaces the account's own company in the label; save never writes it into the
     * account.
     */
    public static class EditEvent extends EditFragment.EditEvent<Account> {
        public Company company;
        public boolean saveInDb = true;
        public boolean skipBalanceTransaction;
    }

    /**
     * In the order of R.array.editAccount_types.
     */
    private static final String[] TYPES = {Account.TYPE_CASH, Account.TYPE_CCARD, Account.TYPE_CHECKING,
            Account.TYPE_EMONEY, Account.TYPE_DEPOSIT, Account.TYPE_LOAN};

    /**
     * Created once in onCreate, so it outlives recreated views; setObject looks up the
     * instrument's position in it.
     */
    private InstrumentsAdapter mInstrumentsAdapter;
    private EditText mTitleInput;
    private TextView mCompanyLabel;
    private Spinner mTypeSpinner;
    private Spinner mInstrumentSpinner;
    private EditText mBalanceInput;
    private EditText mCreditLimitInput;
    private ViewGroup mSyncIds;
    private CheckBox mInBalanceCheckBox;
    private CheckBox mSavingsCheckBox;
    private CheckBox mCorrectionCheckBox;
    private CheckBox mArchiveCheckBox;
    /**
     * The balance at the time setObject ran; save subtracts it from the entered balance. Example:
     * an old balance of 100 and an entered 130 give a change of 30.
     */
    private BigDecimal mOldBalance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstrumentsAdapter = new InstrumentsAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_account_fragment, container, false);

        mTitleInput = (EditText) view.findViewById(R.id.text_label);
        mCompanyLabel = (TextView) view.findViewById(R.id.company_label);
        mTypeSpinner = (Spinner) view.findViewById(R.id.type_spinner);
        mTypeSpinner.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.editAccount_types)));
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes TYPES, so the spinner's string array and TYPES must keep the
                // same length and order.
                updateTypeFields(TYPES[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mInstrumentSpinner = (Spinner) view.findViewById(R.id.instrument_spinner);
        mInstrumentSpinner.setAdapter(mInstrumentsAdapter);
        mBalanceInput = (EditText) view.findViewById(R.id.balance);
        mCreditLimitInput = (EditText) view.findViewById(R.id.credit_limit);
        mSyncIds = (ViewGroup) view.findViewById(R.id.sync_ids);
        // A new row is added hidden with a null id, and its editor opens at once; save skips rows
        // whose holder object is still null.
        view.findViewById(R.id.add_sync_id).setOnClickListener(v -> editSyncId(addSyncId(null)));
        mInBalanceCheckBox = (CheckBox) view.findViewById(R.id.in_balance);
        mSavingsCheckBox = (CheckBox) view.findViewById(R.id.savings);
        mCorrectionCheckBox = (CheckBox) view.findViewById(R.id.enable_correction);
        mArchiveCheckBox = (CheckBox) view.findViewById(R.id.archive);

        return view;
    }

    @Override
    protected Account createObject() {
        return new Account();
    }

    @Override
    public void setObject(Account object) {
        super.setObject(object);
        // A fresh SaveEvent for each bound object, so an objectState from an earlier object does
        // not carry over.
        mSaveEvent = new SaveEvent<>();
        mOldBalance = object.getBalance();
        // isInserted marks an account that is not stored yet: it picks the new-account title here,
        // and in save it gives objectState 1 and sets the start balance.
        setTitle(getString(object.isInserted() ? R.string.editAccount_new : R.string.editAccount_edit));

        mTitleInput.setText(object.title);

        // Example: with a company in the event, its title is shown; otherwise the account's own
        // company, if it has one, is shown; with neither, the label is hidden.
        Company company = mEvent.company != null ? mEvent.company : (object.company != null ? object.getCompany() : null);
        mCompanyLabel.setText(company != null ? company.title : null);
        mCompanyLabel.setVisibility(company != null ? View.VISIBLE : View.GONE);

        // The debt account keeps its type; it is not one of the types offered here.
        int type = Arrays.asList(TYPES).indexOf(object.type);
        // A type missing from TYPES selects index 0 only in the hidden spinner, while
        // updateTypeFields below follows the account's own type.
        mTypeSpinner.setSelection(type >= 0 ? type : 0);
        mTypeSpinner.setVisibility(object.isDebt() ? View.GONE : View.VISIBLE);
        updateTypeFields(type >= 0 ? TYPES[type] : object.type);

        // An account without an instrument defaults to the user's currency.
        Long instrument = object.instrument != null ? object.instrument : Profile.getUser().currency;
        mInstrumentSpinner.setSelection(mInstrumentsAdapter.getItemPosition(Profile.getInstrument(instrument)));

        // A new account with no balance starts empty; the sums are shown without grouping so that
        // they read back as typed.
        mBalanceInput.setText(object.isInserted() && object.getBalance().signum() == 0 ? null
                : ZenUtils.getFormattedSum(object.getBalance(), null, false));
        mCreditLimitInput.setText(object.creditLimit == null || object.creditLimit.signum() == 0 ? null
                : ZenUtils.getFormattedSum(object.creditLimit, null, false));
        // Keeps child 0 and removes the rows added for ids, so binding again does not duplicate
        // them; save likewise reads from index 1.
        mSyncIds.removeViews(1, mSyncIds.getChildCount() - 1);
        if (object.syncID != null) {
            for (String syncId : object.syncID)
                addSyncId(syncId);
        }

        mInBalanceCheckBox.setChecked(object.isInBalance());
        mSavingsCheckBox.setChecked(object.savings != null && object.savings);
        mCorrectionCheckBox.setChecked(object.enableCorrection != null && object.enableCorrection);
        mArchiveCheckBox.setChecked(object.isArchived());
    }

    @Override
    public String getScreenName() {
        return "Редактирование счёта";
    }

    @Override
    protected void save() {
        ZenUtils.hideSoftKeyboard(getView());
        final Account account = mObject;

        BigDecimal balance;
        BigDecimal creditLimit;
        try {
            // The balance field accepts an expression; a parse failure warns and focuses the field
            // before anything is written into the account.
            balance = ZenUtils.parseExpressionSum(mBalanceInput.getText().toString());
        } catch (NumberFormatException e) {
            ZenUtils.warning(R.string.editTransaction_enterSum);
            mBalanceInput.requestFocus();
            return;
        }
        try {
            // The credit limit is parsed even when its field is hidden by the account type.
            creditLimit = ZenUtils.parseExpressionSum(mCreditLimitInput.getText().toString());
        } catch (NumberFormatException e) {
            ZenUtils.warning(R.string.editTransaction_enterSum);
            mCreditLimitInput.requestFocus();
            return;
        }

        account.title = mTitleInput.getText().toString().trim();
        // A debt account keeps its stored type, since its spinner is hidden and the selection does
        // not reflect that type.
        if (!account.isDebt()) {
            account.type = TYPES[mTypeSpinner.getSelectedItemPosition()];
        }
        // The selected spinner item is cast to Instrument, so the adapter's items must be
        // Instruments.
        account.instrument = ((Instrument) mInstrumentSpinner.getSelectedItem()).lid;
        account.balance = balance;
        account.creditLimit = creditLimit;
        // Sync ids are rewritten only while their section is shown, so switching to cash or
        // e-money leaves the stored ids as they were.
        if (mSyncIds.getVisibility() == View.VISIBLE) {
            StringBuilder syncIds = new StringBuilder();
            // Example: rows holding A and B, plus an empty new row, give "A,B," with a trailing
            // comma, passed to setSyncId as one string.
            for (int i = 1; i < mSyncIds.getChildCount(); i++) {
                SyncIdHolder holder = (SyncIdHolder) mSyncIds.getChildAt(i).getTag(R.string.view_holder);
                if (holder.object != null)
                    syncIds.append(holder.object).append(',');
            }
            account.setSyncId(syncIds.toString());
        }
        account.inBalance = mInBalanceCheckBox.isChecked();
        account.savings = mSavingsCheckBox.isChecked();
        account.enableCorrection = mCorrectionCheckBox.isChecked();
        account.archive = mArchiveCheckBox.isChecked();

        try {
            // The check runs after the fields are copied into the account, so on failure mObject
            // keeps the edited values while the editor stays open, and the reported field, if any,
            // gets focus.
            new AccountChecker().check(account);
        } catch (AbstractChecker.CheckFailed e) {
            ZenUtils.warning(e.getUserMessage());
            if (e.getFieldId() != null) {
                getView().findViewById(e.getFieldId()).requestFocus();
            }
            return;
        }

        // Example for a stored account: an old balance of 100 and an entered 70 give a change of
        // -30. With skipBalanceTransaction, a start balance of 50 becomes 20; otherwise a
        // correction of -30 dated now is created and the start balance stays.
        final boolean inserted = account.isInserted();
        Transaction correction = null;
        if (inserted) {
            account.startBalance = balance;
        } else {
            BigDecimal change = balance.subtract(mOldBalance);
            if (change.signum() != 0) {
                if (mEvent.skipBalanceTransaction) {
                    account.startBalance = (account.startBalance == null ? BigDecimal.ZERO : account.startBalance).add(change);
                } else {
                    correction = Transaction.getCorrection(account.id, new Date(), change);
                }
            }
        }

        mSaveEvent.objectState = inserted ? 1 : 2;
        if (!mEvent.saveInDb) {
            finish();
            return;
        }

        // Save stays disabled while the save runs; on error, getSaveCallback enables it again so
        // the user can retry.
        mSaveItem.setEnabled(false);
        // A context taken over in setObject is reused, so the objects already in it are saved in
        // the same call; only without one is a new context made.
        if (mContext == null) {
            mContext = new ObjectTable.Context();
        }
        account.setContext(mContext);
        // Putting the correction into the same context makes mContext.save write it together with
        // the account.
        if (correction != null) {
            correction.setContext(mContext);
        }
        mContext.save(getSaveCallback());
    }

    @Override
    protected void delete() {
        confirmDelete(R.string.editAccount_delete);
    }

    /**
     * Only cards and checking accounts have a credit limit; cash and e-money have no bank numbers.
     */
    private void updateTypeFields(String type) {
        // Example: TYPE_DEPOSIT shows sync ids but no credit limit; TYPE_CASH shows neither;
        // TYPE_CCARD shows both.
        boolean credit = Account.TYPE_CCARD.equals(type) || Account.TYPE_CHECKING.equals(type);
        boolean bank = !Account.TYPE_CASH.equals(type) && !Account.TYPE_EMONEY.equals(type) && !Account.TYPE_DEBT.equals(type);
        mCreditLimitInput.setVisibility(credit ? View.VISIBLE : View.GONE);
        mSyncIds.setVisibility(bank ? View.VISIBLE : View.GONE);
    }

    /**
     * A row of the sync ids; a new one (null) stays hidden until its editor saves a value.
     */
    private SyncIdHolder addSyncId(@Nullable String syncId) {
        // The row is inflated for mSyncIds and appended after the existing rows, so it lands at an
        // index above 0 that save reads.
        SyncIdHolder holder = ViewHolder.getViewHolder(SyncIdHolder.class, null, mSyncIds);
        holder.setEventListener(mSyncIdListener);
        if (syncId != null)
            holder.setObject(syncId);
        else
            holder.getView().setVisibility(View.GONE);
        mSyncIds.addView(holder.getView());
        return holder;
    }

    private void editSyncId(SyncIdHolder holder) {
        SyncidEditor editor = ViewHolder.getViewHolder(SyncidEditor.class);
        editor.link(holder);
        ZenUtils.popup(getView(), editor);
    }

    /**
     * A click on a row opens its editor; the long-click and touch callbacks return false, leaving
     * those events to the default handling.
     */
    private final SyncIdHolder.EventListener mSyncIdListener = new SyncIdHolder.EventListener() {
        @Override
        public void onItemClick(SyncIdHolder holder) {
            editSyncId(holder);
        }

        @Override
        public boolean onItemLongClick(SyncIdHolder holder) {
            return false;
        }

        @Override
        public boolean onDown(SyncIdHolder holder) {
            return false;
        }

        @Override
        public boolean onUp(SyncIdHolder holder) {
            return false;
        }
    };
}
