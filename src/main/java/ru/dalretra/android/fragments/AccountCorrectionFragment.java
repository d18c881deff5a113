/*
 * Builds one editable row per eligible account, sorted by title. On save, each typed sum is
 * compared with the account's current balance. Accounts with a significant difference are
 * confirmed in the activity's dialog. correct then changes them in memory, attaches them and any
 * correction operations to one ObjectTable.Context and saves it. On success the objects are
 * detached and the activity finishes; on failure each account's balance, start balance and changed
 * stamp are restored.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.activities.AccountCorrectionActivity;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Transaction;

/**
 * Balance actualization: one row per active account that allows corrections, holding its actual
 * balance. Confirmed differences become correction operations; with START_BALANCE_CORRECTION the
 * start balances move instead and no operation is written. The activity ends with RESULT_OK and
 * STATUS holding the number of corrected accounts.
 */
public class AccountCorrectionFragment extends ZenFragment {

    /**
     * Parallel to mInputs: the input at index i belongs to the account at index i. Both lists are
     * cleared and refilled together in onCreateView, so a recreated view keeps no stale rows.
     */
    private ArrayList<Account> mAccounts = new ArrayList<>();
    private ArrayList<EditText> mInputs = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_correction_fragment, container, false);
        ViewGroup accountsContainer = (ViewGroup) view.findViewById(R.id.accounts_container);

        mAccounts.clear();
        mInputs.clear();
        for (Account account : Profile.getAccounts().values()) {
            // Debt and archived accounts are left out, and enableCorrection must be explicitly
            // true; null counts as off.
            if (!account.isDebt() && !account.isArchived() && account.enableCorrection != null && account.enableCorrection) {
                mAccounts.add(account);
            }
        }
        // Sorting before the rows are inflated keeps screen order, mAccounts and mInputs aligned.
        Collections.sort(mAccounts, new Comparator<Account>() {
            @Override
            public int compare(Account lhs, Account rhs) {
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });

        for (Account account : mAccounts) {
            View row = inflater.inflate(R.layout.account_correction_item, accountsContainer, false);
            ((TextView) row.findViewById(R.id.text_label)).setText(account.getTitle());
            EditText input = (EditText) row.findViewById(R.id.balance);
            // Prefilled with the current balance, so an untouched row is left out on save as long
            // as the formatted sum parses back within a hundredth.
            input.setText(ZenUtils.getFormattedSum(account.getBalance(), null, false));
            mInputs.add(input);
            accountsContainer.addView(row);
        }

        return view;
    }

    @Override
    public void onCreateToolbarOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateToolbarOptionsMenu(menu, inflater);
        // The save item is inflated only when no items were added before, so it never appears
        // twice.
        if (menu.size() == 0) {
            inflater.inflate(R.menu.save, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_item) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return "Корректировка баланса";
    }

    private void save() {
        ZenUtils.hideSoftKeyboard(getView());

        // Unchanged rows and differences below one hundredth are left alone.
        final ArrayList<Account> accounts = new ArrayList<>();
        final ArrayList<BigDecimal> balances = new ArrayList<>();
        for (int i = 0; i < mAccounts.size(); i++) {
            BigDecimal balance;
            try {
                // The first input that fails to parse stops the whole save: a warning is shown,
                // that row gets focus and nothing is stored.
                balance = ZenUtils.parseExpressionSum(mInputs.get(i).getText().toString());
            } catch (NumberFormatException e) {
                ZenUtils.warning(R.string.editTransaction_enterSum);
                mInputs.get(i).requestFocus();
                return;
            }
            if (ZenUtils.isSignificantMoneySum(balance.subtract(mAccounts.get(i).getBalance()))) {
                // accounts and balances are filled in step, so the new balance for accounts.get(i)
                // is balances.get(i).
                accounts.add(mAccounts.get(i));
                balances.add(balance);
            }
        }

        // Nothing to correct: the activity finishes with a status of 0 and no dialog is shown.
        if (accounts.size() == 0) {
            finishWithStatus(0);
            return;
        }

        // The host activity must be AccountCorrectionActivity, or this cast throws.
        AlertDialog dialog = ((AccountCorrectionActivity) getLastActivity()).getAlertDialog();
        dialog.setMessage(ZenUtils.getString(R.string.accountCorrection_confirm, accounts.size()));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Changes are made only after confirmation; the negative button has no listener
                // and just closes the dialog.
                correct(accounts, balances);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    private void correct(final ArrayList<Account> accounts, ArrayList<BigDecimal> balances) {
        boolean startBalance = getLastActivity().getIntent().getBooleanExtra(AccountCorrectionActivity.START_BALANCE_CORRECTION, false);
        final ObjectTable.Context context = new ObjectTable.Context();
        final ArrayList<Transaction> corrections = new ArrayList<>();
        final ArrayList<BigDecimal> oldBalances = new ArrayList<>();
        final ArrayList<BigDecimal> oldStartBalances = new ArrayList<>();
        final ArrayList<Long> oldChanged = new ArrayList<>();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            // change is the new balance minus the current one. A balance of 1200 with 1000 typed
            // gives -200, which either lowers startBalance by 200 or goes into a correction
            // operation of -200.
            BigDecimal change = balances.get(i).subtract(account.getBalance());
            // The raw fields are captured before any change so that onError can put them back.
            oldBalances.add(account.balance);
            oldStartBalances.add(account.startBalance);
            oldChanged.add(account.changed);
            if (startBalance) {
                // A missing start balance counts as zero, so the change itself becomes the start
                // balance.
                account.startBalance = (account.startBalance == null ? BigDecimal.ZERO : account.startBalance).add(change);
            } else {
                Transaction correction = Transaction.getCorrection(account.id, new Date(), change);
                // When getCorrection returns null, no operation is saved, but the account balance
                // is still set below.
                if (correction != null) {
                    correction.setContext(context);
                    corrections.add(correction);
                }
            }
            // Both modes set the in-memory balance to the typed sum.
            account.setBalance(balances.get(i));
            account.setContext(context);
        }

        // One save covers every changed account and correction operation.
        context.save(new Callback() {
            @Override
            public void onCompleted(Object... arguments) {
                // The accounts are the profile's own objects, so they leave the context again.
                for (Account account : accounts) {
                    account.setContext(null);
                }
                for (Transaction correction : corrections) {
                    correction.setContext(null);
                }
                finishWithStatus(accounts.size());
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                // Detaches each account and restores the three captured fields. The activity stays
                // open with the typed sums, so the user can try again.
                for (int i = 0; i < accounts.size(); i++) {
                    Account account = accounts.get(i);
                    account.setContext(null);
                    account.balance = oldBalances.get(i);
                    account.changed = oldChanged.get(i);
                    account.startBalance = oldStartBalances.get(i);
                }
                ZenUtils.warning(R.string.error_common);
            }
        });
    }

    /**
     * RESULT_OK is used even when nothing changed; STATUS carries the number of corrected
     * accounts.
     */
    private void finishWithStatus(int count) {
        Activity activity = getLastActivity();
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(AccountCorrectionActivity.STATUS, count));
        activity.finish();
    }
}
