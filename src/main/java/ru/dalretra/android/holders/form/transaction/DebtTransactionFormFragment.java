/*
 * Drives the debt/lend form, where two toggle buttons choose between borrowing and lending. That
 * choice decides which side of the transaction the user's account takes, and the other side is
 * always the profile's debt account. fillFields wires the buttons and must run before update,
 * because setDirection touches them. update restores the direction from the stored object, and
 * save writes both accounts and one parsed sum into it before the parent saves. Suggested payee
 * ids are read as at most five merchants and offered as default payee suggestions.
 */
package ru.dalretra.android.holders.form.transaction;

import android.database.Cursor;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.suggest.SuggestBuilder;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.MoneyObject;

public class DebtTransactionFormFragment extends PayedTransactionFormFragment {
    /**
     * Holds only debt or lend, because setDirection folds income into debt and every other value
     * into lend.
     */
    private MoneyObject.Direction mDebtDirection;
    private View mDebtButton;
    private View mLendButton;

    @Override
    public MoneyObject.Direction getDirection() {
        return mDebtDirection;
    }

    @Override
    public void update() {
        // The direction comes from the stored object's type before the parent update, so the
        // buttons and hints match the loaded transaction.
        setDirection(object.getType());
        super.update();
        scheduleSuggest(null);
    }

    @Override
    protected int getLayout() {
        return R.layout.transaction_form_debt;
    }

    @Override
    public int getState() {
        return 3;
    }

    @Override
    public MoneyObject save() {
        // Any exception in this block is dropped, and super.save still runs with whatever fields
        // were already set.
        try {
            Account account = this.account.getSelectedItem();
            // With debt, the chosen account receives the money and the debt account pays it; lend
            // reverses the two.
            if (mDebtDirection == MoneyObject.Direction.income || mDebtDirection == MoneyObject.Direction.debt) {
                object.incomeAccount = account.id;
                object.outcomeAccount = Profile.getDebtAccountId();
            } else {
                object.incomeAccount = Profile.getDebtAccountId();
                object.outcomeAccount = account.id;
            }

            try {
                // Both sides get the same parsed amount, and an unparseable sum stores zero on
                // both.
                object.income = ZenUtils.parseExpressionSum(String.valueOf(sum.getText()));
                object.outcome = object.income;
            } catch (NumberFormatException pe) {
                object.income = BigDecimal.ZERO;
                object.outcome = BigDecimal.ZERO;
            }

        } catch (Exception e) {}

        return super.save();
    }

    @Override
    protected void fillFields() {
        super.fillFields();
        // Splitting is not offered on this form.
        mSplitButton.setVisibility(View.GONE);

        mDebtButton = view.findViewById(R.id.debt_button);
        mDebtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Income is passed, but setDirection stores it as debt.
                setDirection(MoneyObject.Direction.income);
                scheduleSuggest(null);
            }
        });
        mLendButton = view.findViewById(R.id.lend_button);
        mLendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDirection(MoneyObject.Direction.outcome);
                scheduleSuggest(null);
            }
        });

        account.setFloatingLabel(2);
        account.setFloatingLabelTextColor(ZenUtils.getColor(R.color.gray_light));
    }

    protected void setDirection(MoneyObject.Direction direction) {
        // The payee and account hints switch with the direction so the labels describe the chosen
        // side.
        if (direction == MoneyObject.Direction.income || direction == MoneyObject.Direction.debt) {
            mDebtDirection = MoneyObject.Direction.debt;
            mDebtButton.setSelected(true);
            mLendButton.setSelected(false);
            payee.setHint(R.string.editTransaction_debtPayee);
            account.setHint(R.string.editTransaction_incomeAccount);
        } else {
            mDebtDirection = MoneyObject.Direction.lend;
            mDebtButton.setSelected(false);
            mLendButton.setSelected(true);
            payee.setHint(R.string.editTransaction_lendPayee);
            account.setHint(R.string.editTransaction_outcomeAccount);
        }
    }

    @Override
    protected void onSuggestResult(final SuggestBuilder.Data params, final SuggestBuilder.Data result) {
        super.onSuggestResult(params, result);
        // Merchants are looked up only when the suggest returned payee ids, and the lookup is
        // handed to DalreTra.runInBackground.
        if (result.payeeSet != null) {
            DalreTra.runInBackground(new Runnable() {
                @Override
                public void run() {
                    LinkedHashMap<String, Merchant> merchantMap = new LinkedHashMap<>();
                    String query = "";
                    ArrayList<String> args = new ArrayList<>();
                    int cnt = 0;
                    // at most five payee ids, bound as query arguments
                    for (String payee : result.payeeSet) {
                        query += "?";
                        args.add(payee);
                        // With three ids the loop breaks at cnt 2 and builds "?, ?, ?". With eight
                        // it breaks at cnt 4 after five marks, so query and args always stay the
                        // same length.
                        if (cnt > 3 || cnt == result.payeeSet.size() - 1) {
                            break;
                        } else {
                            query += ", ";
                            cnt++;
                        }
                    }
                    Cursor cursor = null;
                    try {
                        // Only the placeholder list is built into the SQL, while the ids travel as
                        // bound arguments, and rows come back sorted by title.
                        cursor = WorkWithDataBase.getDb().rawQuery("SELECT * FROM merchant WHERE id IN (" + query + ") ORDER BY title LIMIT 5", args.toArray(new String[0]));
                        if (cursor.moveToFirst()) {
                            do {
                                Merchant merchant = new Merchant();
                                merchant.fromCursor(cursor);
                                // The LinkedHashMap keeps the title order and collapses a repeated
                                // id into one entry.
                                merchantMap.put(merchant.id, merchant);
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        // A database failure is reported, and the default suggest is still set,
                        // possibly with an empty list.
                        DalreTra.reportException(e);
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                    setDefaultPayeeSuggest(new ArrayList<>(merchantMap.values()));
                }
            });
        }
    }
}
