/*
 * Defines the shared money model for records that move an amount from an outcome account to an
 * income account, with payee, merchant, comment and a tag set. Account and tag ids are resolved
 * through Profile each time they are needed, so type, sums and JSON output depend on what the
 * profile currently holds. getType and getSum look at account types ("debt", "loan", "ccard") and
 * instruments to decide how the record counts, and getSum returns a two-slot income/outcome result
 * converted to a target instrument. validate normalizes amounts and accounts before insert or
 * update. toContentValues, fromContentValues and writeToJSON map the fields to database rows and
 * JSON.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;

import com.fasterxml.jackson.core.JsonGenerator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;

public abstract class MoneyObject extends DateObject {

    /**
     * Record kinds; getType returns outcome, income, transfer, debt or lend, while any acts as the
     * "no restriction" value for a filter's type in getSum.
     */
    public enum Direction {outcome, income, transfer, any, debt, lend}

    public static class NoSumException extends ObjectTable.ValidationException {
        public NoSumException() {
            super();
        }

        public NoSumException(MoneyObject object) {
            // The message includes the full ContentValues, so building it also runs
            // toContentValues, which can assign an id and user.
            super("Wrong object: " + object.toContentValues().toString());
        }
    }

    public static class NoAccountException extends ObjectTable.ValidationException {
    }

    public static class NoPayeeException extends ObjectTable.ValidationException {
    }

    public BigDecimal income;
    public String incomeAccount;
    public BigDecimal outcome;
    public String outcomeAccount;
    public String merchant;
    public String payee;
    public String comment;
    /**
     * Tag ids in insertion order, so the first valid one decides getFirstTag; each path that
     * creates the set wraps it as a synchronized set.
     */
    public Set<String> tag;
    public Long user;

    public MoneyObject() {
        super();
        // A null check rather than a field initializer keeps any set the superclass constructor
        // may have filled in.
        if (tag == null)
            tag = Collections.synchronizedSet(new LinkedHashSet<String>());
    }

    public MoneyObject(String uid) throws Exception {
        super(uid);
        if (tag == null)
            tag = Collections.synchronizedSet(new LinkedHashSet<String>());
    }

    public MoneyObject(ContentValues cv) throws Exception {
        super(cv);
        if (tag == null)
            tag = Collections.synchronizedSet(new LinkedHashSet<String>());
    }

    public Direction getType() {
        Account accountIncome = Profile.getAccount(incomeAccount);
        Account accountOutcome = Profile.getAccount(outcomeAccount);
        // Debt accounts win over the equality test: a debt income account means lend, a debt
        // outcome account means debt, checked in that order.
        if (accountIncome != null && accountIncome.hasType("debt"))
            return Direction.lend;
        if (accountOutcome != null && accountOutcome.hasType("debt"))
            return Direction.debt;
        if (ZenUtils.objectEqual(accountIncome, accountOutcome))
            return (income != null && (income.signum() > 0 || outcome == null)) ? Direction.income : Direction.outcome;
        else
            return Direction.transfer;
    }

    public Account getIncomeAccount() {
        return Profile.getAccount(incomeAccount);
    }

    public Account getOutcomeAccount() {
        return Profile.getAccount(outcomeAccount);
    }

    public String getFirstTagId() {
        Tag tag = getFirstTag();
        if (tag != null && tag.id != null)
            return tag.id;

        if (ZenUtils.objectEqual(incomeAccount, outcomeAccount))
            return "00000000-0000-0000-0000-000000000000";
        else
            return "00000000-0000-0000-0000-000000000001";
    }

    public Tag getFirstTag() {
        if (tag != null) {
            Tag res;
            // Ids the profile no longer knows are skipped, so a stale first id falls through to
            // the next one.
            for (String t : tag) {
                res = Profile.getTag(t);
                if (res != null)
                    return res;
            }
        }

        return null;
    }

    public Tag getRootTag() {
        Tag res = getFirstTag();
        if (res != null)
            while (res.parent != null) {
                Tag parent = Profile.getTag(res.parent);
                if (parent == null)
                    break;
                res = parent;
            }

        return res;
    }

    public BigDecimal[] getSum(Long targetInstrument, TransactionFilter filter) {
        BigDecimal[] res = new BigDecimal[2];

        getSum(targetInstrument, filter, res);

        return res;
    }

    /**
     * Fills res[0] with the income side and res[1] with the outcome side in the target instrument,
     * either slot being null when it does not count; the finally block writes both slots on every
     * path, including early returns and exceptions.
     */
    public void getSum(Long targetInstrument, TransactionFilter filter, BigDecimal[] res) {
        BigDecimal incomeSum = null;
        BigDecimal outcomeSum = null;
        try {

            boolean skipIncome = false;
            boolean skipOutcome = false;
            // A non-empty filter account list marks a side to skip when that side's account is not
            // in the list; if both sides are skipped the result stays null and null.
            if (filter != null && filter.accounts != null && filter.accounts.size() != 0 && !filter.accounts.contains(incomeAccount))
                skipIncome = true;
            if (filter != null && filter.accounts != null && filter.accounts.size() != 0 && !filter.accounts.contains(outcomeAccount))
                skipOutcome = true;
            if (skipIncome && skipOutcome)
                return;

            Account accountIncome = Profile.getAccount(incomeAccount);
            Account accountOutcome = Profile.getAccount(outcomeAccount);
            // A missing account on one side borrows the other, so a record with a single account
            // still has both sides to read.
            if (accountIncome == null)
                accountIncome = accountOutcome;
            if (accountOutcome == null)
                accountOutcome = accountIncome;
            if (accountIncome == null)
                return;

            // A skipped income side is still computed when the filter is not strict and the
            // account is not a loan and not a credit card with a non-zero limit; it is cleared
            // again further down.
            if (!skipIncome || !filter.strictAccounts && !accountIncome.hasType("loan") && (!accountIncome.hasType("ccard") || accountIncome.hasType("ccard") && (accountIncome.creditLimit == null || accountIncome.creditLimit.compareTo(BigDecimal.ZERO) == 0))) {
                // On a debt account the amount is taken from the opposite side, converted from the
                // opposite account's instrument.
                if (accountIncome.hasType("debt"))
                    incomeSum = Instrument.convert(this.outcome, accountOutcome.instrument, targetInstrument);
                else
                    incomeSum = Instrument.convert(this.income, accountIncome.instrument, targetInstrument);

                // Amounts below one cent in absolute value count as absent.
                if (Math.abs(incomeSum.doubleValue()) < .01)
                    incomeSum = null;
            }

            if (!skipOutcome || !filter.strictAccounts) {
                if (accountOutcome.hasType("debt"))
                    outcomeSum = Instrument.convert(this.income, accountIncome.instrument, targetInstrument);
                else
                    outcomeSum = Instrument.convert(this.outcome, accountOutcome.instrument, targetInstrument);

                if (Math.abs(outcomeSum.doubleValue()) < .01)
                    outcomeSum = null;
            }

            // When both sides remain, only the net is kept in the larger side: income 100 and
            // outcome 30 in the same instrument give 70 and null, and income 30 with outcome 100
            // gives null and 70.
            if (incomeSum != null && outcomeSum != null) {
                if (accountIncome.instrument.equals(accountOutcome.instrument)) {
                    if (incomeSum.compareTo(outcomeSum) > 0) {
                        incomeSum = incomeSum.subtract(outcomeSum);
                        outcomeSum = null;

                        if (Math.abs(incomeSum.doubleValue()) < .01)
                            incomeSum = null;
                    } else {
                        outcomeSum = outcomeSum.subtract(incomeSum);
                        incomeSum = null;

                        if (Math.abs(outcomeSum.doubleValue()) < .01)
                            outcomeSum = null;
                    }
                } else {
                    // sums in different instruments are not counted
                    incomeSum = null;
                    outcomeSum = null;
                    return;
                }
            }

            // Income survives only when there is no filter type or it is any, income or transfer;
            // outcome survives for any, outcome or transfer.
            if (filter != null && filter.type != null && !filter.type.equals(MoneyObject.Direction.any) && !filter.type.equals(MoneyObject.Direction.income) && !filter.type.equals(MoneyObject.Direction.transfer))
                incomeSum = null;

            if (filter != null && filter.type != null && !filter.type.equals(Direction.any) && !filter.type.equals(Direction.outcome) && !filter.type.equals(Direction.transfer))
                outcomeSum = null;

            // Skipped sides that were computed only for netting are dropped here, after they have
            // reduced the other side.
            if (skipIncome && incomeSum != null)
                incomeSum = null;

            if (skipOutcome && outcomeSum != null)
                outcomeSum = null;
        } catch (Exception e) {
            // Any failure during lookup or conversion yields null and null and is passed to the
            // app's exception reporter.
            incomeSum = null;
            outcomeSum = null;
            DalreTra.reportException(e);
        } finally {
            res[0] = incomeSum;
            res[1] = outcomeSum;
        }
    }

    /**
     * Net change on savings accounts: converted income on a savings account minus converted
     * outcome on a savings account, for example 100 into savings from a non-savings account gives
     * 100; null when either account cannot be resolved.
     */
    public BigDecimal getSavings(Long targetInstrument, TransactionFilter filter) {
        Account accountIncome = getIncomeAccount();
        Account accountOutcome = getOutcomeAccount();

        //either account is missing - return null
        if (accountIncome != null && accountOutcome != null) {
            // An income into a savings account that moves within that one account and is outside
            // the filtered accounts counts as zero savings.
            if (filter != null && filter.accounts.size() > 0 && accountIncome.id.equals(accountOutcome.id) &&
                    accountIncome.isSavings() && income.signum() > 0 && !filter.accounts.contains(incomeAccount))
                return new BigDecimal(0);

            BigDecimal incomeSum = BigDecimal.ZERO;
            BigDecimal outcomeSum = BigDecimal.ZERO;

            if (accountIncome.isSavings()) {
                incomeSum = Instrument.convert(income, accountIncome.instrument, targetInstrument);
                if (incomeSum == null)
                    incomeSum = BigDecimal.ZERO;
            }

            if (accountOutcome.isSavings()) {
                outcomeSum = Instrument.convert(outcome, accountOutcome.instrument, targetInstrument);
                // If the outcome cannot be converted the whole result is zero rather than just the
                // income part.
                if (outcomeSum == null)
                    return BigDecimal.ZERO;
            }

            return incomeSum.subtract(outcomeSum);
        }

        return null;
    }

    /**
     * Scalar fields are replaced by the other object's values, while tags are added to the
     * existing set, so the result holds the union of both tag sets.
     */
    public void merge(MoneyObject object) {
        user = object.user;
        income = object.income;
        incomeAccount = object.incomeAccount;
        outcome = object.outcome;
        outcomeAccount = object.outcomeAccount;
        merchant = object.merchant;
        payee = object.payee;
        comment = object.comment;
        if (object.tag != null)
            for (String tagId : object.tag)
                addTagId(tagId);
    }

    public void validate() throws Exception {
        // Amounts are stored as non-negative values rounded to four places with trailing zeros
        // stripped, for example -12.34567 becomes 12.3457 and 5.5000 becomes 5.5.
        if (income == null)
            income = BigDecimal.ZERO;
        else
            income = income.abs().setScale(4, RoundingMode.HALF_UP).stripTrailingZeros();
        if (outcome == null)
            outcome = BigDecimal.ZERO;
        else
            outcome = outcome.abs().setScale(4, RoundingMode.HALF_UP).stripTrailingZeros();

        if (income.signum() == 0 && outcome.signum() == 0)
            throw new NoSumException(this);

        // Each missing account is filled from the other; only when both are missing does
        // validation fail.
        if (incomeAccount == null)
            incomeAccount = outcomeAccount;
        if (outcomeAccount == null)
            outcomeAccount = incomeAccount;
        if (incomeAccount == null)
            throw new NoAccountException();

        // Across two different accounts tags are cleared; if either side is the profile's debt
        // account a merchant or non-blank payee is required, otherwise merchant and payee are
        // cleared.
        if (!incomeAccount.equals(outcomeAccount)) {
            if (tag != null)
                tag.clear();

            if (incomeAccount.equals(Profile.getDebtAccountId()) || outcomeAccount.equals(Profile.getDebtAccountId())) {
                //debt or lend
                if (merchant == null && (payee == null || payee.trim().length() == 0))
                    throw new NoPayeeException();
            } else {
                merchant = null;
                payee = null;
            }
        } else if (income.signum() != 0 && outcome.signum() != 0)
            throw new NoSumException(this);
    }

    public void addTagId(String tagId) {
        if (tag == null)
            tag = Collections.synchronizedSet(new LinkedHashSet<String>());
        if (tagId != null)
            tagId = tagId.trim();
        // While Profile.tags is null any non-blank id is accepted; otherwise only ids the profile
        // knows are added.
        if (tagId != null && tagId.length() != 0 && (Profile.tags == null || Profile.getTag(tagId) != null))
            if (tag.add(tagId)) {
                setUpdated();
            }
    }

    public void setTags(String tagIds) {
        if (tag == null)
            tag = Collections.synchronizedSet(new LinkedHashSet<String>());
        else
            tag.clear();
        // Comma-separated input; each piece is trimmed in addTagId, so "a, b" adds "a" and "b" and
        // empty pieces are skipped.
        String[] tagArray = tagIds == null ? null : tagIds.split(",");
        if (tagArray != null && tagArray.length > 0)
            for (String t : tagArray)
                addTagId(t);
    }

    @Override
    public void validateForInsert() throws Exception {
        validate();
    }

    @Override
    public void validateForUpdate() throws Exception {
        validate();
    }

    protected static void addCachedFields(ContentValues cv) {
        //denormalize lowerPayee
        String s = cvGet(String.class, cv, "payee");
        // The payee is also stored in the lowerPayee column as produced by
        // ZenUtils.getSqlLowerTitle.
        s = ZenUtils.getSqlLowerTitle(s);
        cvPut(cv, "lowerPayee", s);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Serializing assigns a random UUID id and the current profile user when they are missing,
        // so this call changes the object.
        if (id == null)
            id = UUID.randomUUID().toString();
        if (user == null)
            user = Profile.getUserId();
        cvPut(cv, "id", id);
        cvPut(cv, "user", user);
        cvPut(cv, "changed", changed);
        cvPut(cv, "outcome", outcome);
        cvPut(cv, "outcomeAccount", outcomeAccount);
        cvPut(cv, "income", income);
        cvPut(cv, "incomeAccount", incomeAccount);
        cvPut(cv, "merchant", merchant);
        cvPut(cv, "payee", payee);
        cvPut(cv, "comment", comment);
        cvPut(cv, "tag", tag);

        addCachedFields(cv);

        return cv;
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        id = cvGet(String.class, cv, "id");
        user = cvGet(Long.class, cv, "user");
        changed = cvGet(Long.class, cv, "changed");
        income = cvGet(BigDecimal.class, cv, "income");
        incomeAccount = cvGet(String.class, cv, "incomeAccount");
        outcome = cvGet(BigDecimal.class, cv, "outcome");
        outcomeAccount = cvGet(String.class, cv, "outcomeAccount");
        merchant = cvGet(String.class, cv, "merchant");
        payee = cvGet(String.class, cv, "payee");
        comment = cvGet(String.class, cv, "comment");
        // Tags go through setTags, so ids the profile does not know are dropped on load whenever
        // the profile tag list is present.
        setTags(ZenUtils.unwrapNull(cv.getAsString("tag")));

        // Blank payee and comment are loaded as null.
        if (payee != null && payee.trim().length() == 0)
            payee = null;
        if (comment != null && comment.trim().length() == 0)
            comment = null;
    }

    @Override
    public void writeToJSON(JsonGenerator gen) throws Exception {
        if (user == null)
            user = Profile.getUserId();

        if (tag != null && tag.size() > 0) {
            boolean repeat = true;
            // Removing inside a for-each over the set would break its iterator, so each removal
            // restarts the scan until a full pass finds only known tags.
            while (repeat) {
                repeat = false;
                for (String t : tag) {
                    if (Profile.getTag(t) == null) {
                        tag.remove(t);
                        repeat = true;
                        break;
                    }
                }
            }
        }

        Account accIncome = getIncomeAccount();
        Account accOutcome = getOutcomeAccount();

        jsonPut(gen, "id", id);
        jsonPut(gen, "user", user);
        jsonPut(gen, "changed", changed);
        jsonPut(gen, "income", income);
        jsonPut(gen, "incomeAccount", accIncome != null ? accIncome.id : null);
        // For a debt income account the reported income instrument is the outcome account's
        // instrument, mirroring the side swap in getSum; outcomeInstrument does the reverse.
        jsonPut(gen, "incomeInstrument", accIncome != null && accOutcome != null && accIncome.hasType("debt") ? accOutcome.instrument : (accIncome != null ? accIncome.instrument : null));
        jsonPut(gen, "outcome", outcome);
        jsonPut(gen, "outcomeAccount", accOutcome != null ? accOutcome.id : null);
        jsonPut(gen, "outcomeInstrument", accIncome != null && accOutcome != null && accOutcome.hasType("debt") ? accIncome.instrument : (accOutcome != null ? accOutcome.instrument : null));
        // Blank payee and comment are written as null.
        jsonPut(gen, "payee", payee == null || payee.trim().length() == 0 ? null : payee);
        jsonPut(gen, "comment", comment == null || comment.trim().length() == 0 ? null : comment);
        jsonPut(gen, "merchant", merchant);
        jsonPut(gen, "tag", tag);
    }

    /**
     * Each setter acts only when the value really differs, then marks the record both changed and
     * updated.
     */
    public void setIncomeAccount(String newIncomeAccount) {
        if (!ZenUtils.objectEqual(incomeAccount, newIncomeAccount)) {
            incomeAccount = newIncomeAccount;
            setChanged();
            setUpdated();
        }
    }

    public void setIncome(BigDecimal newIncome) {
        if (!ZenUtils.objectEqual(income, newIncome)) {
            income = newIncome;
            setChanged();
            setUpdated();
        }
    }

    public void setOutcomeAccount(String newOutcomeAccount) {
        if (!ZenUtils.objectEqual(outcomeAccount, newOutcomeAccount)) {
            outcomeAccount = newOutcomeAccount;
            setChanged();
            setUpdated();
        }
    }

    public void setOutcome(BigDecimal newOutcome) {
        if (!ZenUtils.objectEqual(outcome, newOutcome)) {
            outcome = newOutcome;
            setChanged();
            setUpdated();
        }
    }

    public void setPayee(String newPayee) {
        if (!ZenUtils.objectEqual(payee, newPayee)) {
            payee = newPayee;
            setChanged();
            setUpdated();
        }
    }

    public void setMerchant(String newMerchant) {
        if (!ZenUtils.objectEqual(merchant, newMerchant)) {
            merchant = newMerchant;
            setChanged();
            setUpdated();
        }
    }

    public void setTag(LinkedHashSet<String> newTag) {
        if (!ZenUtils.objectEqual(tag, newTag)) {
            // The given set is wrapped rather than copied into a new one; null clears the tags.
            tag = newTag != null ? Collections.synchronizedSet(newTag) : null;
            setChanged();
            setUpdated();
        }
    }

}
