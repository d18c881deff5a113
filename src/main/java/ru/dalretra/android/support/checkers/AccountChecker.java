/*
 * Validates an account before saving. A missing or empty title fails first, then a null credit
 * limit, then a null balance. Each failure is an error that names its input field. The check also
 * resets the credit limit to zero for every type other than the two that keep one, so it changes
 * accounts that pass.
 */
package ru.dalretra.android.support.checkers;

import java.math.BigDecimal;

import ru.dalretra.android.R;
import ru.dalretra.android.tableobjects.Account;

public class AccountChecker extends AbstractChecker<Account> {

    @Override
    public void check(Account account) throws CheckFailed {
        if (account.title == null || account.title.length() == 0) {
            throw new TitleNotSet();
        }

        checkCreditLimit(account);
    }

    private void checkCreditLimit(Account account) throws CheckFailed {
        if (account.creditLimit == null) {
            throw new AccountChecker.InvalidCreditLimit();
        }

        if (account.balance == null) {
            throw new InvalidBalanceSum();
        }

        // only credit cards and checking accounts keep a credit limit
        if (!account.hasType("ccard")
                && !account.hasType("checking")) {
            account.creditLimit = BigDecimal.ZERO;
        }
    }

    public class TitleNotSet extends CheckError {

        @Override
        public int getUserMessage() {
            return R.string.account_noTitle;
        }

        @Override
        public Integer getFieldId() {
            return R.id.text_label;
        }
    }

    public class InvalidCreditLimit extends CheckError {

        @Override
        public int getUserMessage() {
            return R.string.editTransaction_enterSum;
        }

        @Override
        public Integer getFieldId() {
            return R.id.credit_limit;
        }
    }

    /**
     * Because it extends InvalidCreditLimit, it shows the same enter-a-sum message and is also
     * caught by handlers for InvalidCreditLimit. Only the highlighted field differs.
     */
    public class InvalidBalanceSum extends InvalidCreditLimit {

        @Override
        public Integer getFieldId() {
            return R.id.balance;
        }
    }
}
