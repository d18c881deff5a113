package ru.dalretra.android.zenplugin;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.liquidplayer.webkit.javascriptcore.JSObject;

import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.MoneyObject;

/**
 * Reads the transactions a plugin passes to addTransaction. Each side names its account in
 * incomeAccount / outcomeAccount: the id of an account passed to addAccount, or a
 * "type#instrument#syncId" reference such as "cash#RUB". Other fields: id, incomeBankID,
 * outcomeBankID, date, income, outcome (non-negative, not both zero), opIncome + opIncomeInstrument,
 * opOutcome + opOutcomeInstrument (currency code), payee, comment, mcc, latitude, longitude.
 */
public class TransactionParser {
    private final ZPManifest mManifest;
    private final AccountParser mAccountParser;

    public TransactionParser(ZPManifest manifest, AccountParser accountParser) {
        mManifest = manifest;
        mAccountParser = accountParser;
    }

    /**
     * Returns null, so the transaction is skipped, when neither side has a DalreTra account, e.g.
     * both sides are on a skipped account.
     */
    @Nullable
    TransactionData parseTransaction(JSObject json) throws Exception {
        TransactionData data = new TransactionData();
        data.id = ZPCast.jsonGet(String.class, json, "id");
        String title = data.id != null ? "Transaction " + data.id : "Transaction";

        String incomeAccountId = ZenUtils.collapseWhitespaces(ZPCast.jsonGet(String.class, json, "incomeAccount"));
        String outcomeAccountId = ZenUtils.collapseWhitespaces(ZPCast.jsonGet(String.class, json, "outcomeAccount"));
        if (incomeAccountId == null || incomeAccountId.length() == 0 || outcomeAccountId == null || outcomeAccountId.length() == 0)
            throw new Exception("[TAC] " + title + " should have incomeAccount and outcomeAccount");

        // A day-only date is midnight GMT of that day. A date with a time is the moment of the
        // operation, which is also kept as its creation time.
        Pair<Date, Boolean> date = ZPCast.jsonGetDate(json, "date");
        if (date == null)
            throw new Exception("[TDA] " + title + " should have date");
        data.date = ZenDate.getDayWithOffset(date.first, 0, !date.second);
        data.created = date.second ? date.first.getTime() / 1000 : null;

        BigDecimal income = ZPCast.jsonGet(BigDecimal.class, json, "income");
        BigDecimal outcome = ZPCast.jsonGet(BigDecimal.class, json, "outcome");
        data.income = income != null ? income : BigDecimal.ZERO;
        data.outcome = outcome != null ? outcome : BigDecimal.ZERO;
        if (data.income.signum() < 0 || data.outcome.signum() < 0 || data.income.signum() == 0 && data.outcome.signum() == 0)
            throw new Exception("[TSU] " + title + " should have non-negative income and outcome, not both zero");

        // An operation sum needs its currency; without a sum the currency is dropped.
        data.opIncome = ZPCast.jsonGet(BigDecimal.class, json, "opIncome");
        data.opIncomeInstrument = data.opIncome != null ? getInstrumentId(json, "opIncomeInstrument") : null;
        if (data.opIncome != null && data.opIncomeInstrument == null)
            throw new Exception("[TOI] " + title + " should have known opIncomeInstrument with opIncome");
        data.opOutcome = ZPCast.jsonGet(BigDecimal.class, json, "opOutcome");
        data.opOutcomeInstrument = data.opOutcome != null ? getInstrumentId(json, "opOutcomeInstrument") : null;
        if (data.opOutcome != null && data.opOutcomeInstrument == null)
            throw new Exception("[TOI] " + title + " should have known opOutcomeInstrument with opOutcome");

        data.incomeBankID = ZPCast.jsonGet(String.class, json, "incomeBankID");
        data.outcomeBankID = ZPCast.jsonGet(String.class, json, "outcomeBankID");
        data.payee = ZenUtils.collapseWhitespaces(ZPCast.jsonGet(String.class, json, "payee"));
        data.comment = ZPCast.jsonGet(String.class, json, "comment");
        data.mcc = ZPCast.jsonGet(Integer.class, json, "mcc");
        data.latitude = ZPCast.jsonGet(Double.class, json, "latitude");
        data.longitude = ZPCast.jsonGet(Double.class, json, "longitude");

        data.incomeAccount = getAccount(incomeAccountId);
        data.outcomeAccount = incomeAccountId.equals(outcomeAccountId) ? data.incomeAccount : getAccount(outcomeAccountId);
        if (data.incomeAccount.account == null && data.outcomeAccount.account == null)
            return null;
        boolean oneAccount = data.incomeAccount == data.outcomeAccount ||
                data.incomeAccount.account != null && data.outcomeAccount.account != null &&
                data.incomeAccount.account.id.equals(data.outcomeAccount.account.id);
        data.direction = getDirection(data, oneAccount);
        return data;
    }

    @Nullable
    private Long getInstrumentId(JSObject json, String name) {
        Instrument instrument = mAccountParser.parseInstrument(json, name);
        return instrument != null ? instrument.lid : null;
    }

    /**
     * A side on a skipped account gets no account and no candidates. A side without a matched
     * account gets a copy, so narrowing its candidates affects only this transaction; a matched
     * one is shared, so its date follows all of the run's transactions.
     */
    @NonNull
    private AccountParser.AccountData getAccount(String accountId) throws Exception {
        if (mAccountParser.isSkipped(accountId)) {
            AccountParser.AccountData skipped = new AccountParser.AccountData();
            skipped.id = accountId;
            return skipped;
        }
        AccountParser.AccountData account = mAccountParser.parseAccount(accountId);
        if (account.account != null)
            return account;
        if (account.type == null)
            throw new Exception("[TAC] Unknown account " + accountId + " in transaction");
        AccountParser.AccountData copy = new AccountParser.AccountData();
        copy.id = account.id;
        copy.type = account.type;
        copy.instrument = account.instrument;
        copy.syncID = account.syncID;
        copy.accounts = new HashSet<>(account.accounts);
        return copy;
    }

    // The same rule as MoneyObject.getType, on the sides' accounts.
    private MoneyObject.Direction getDirection(TransactionData data, boolean oneAccount) {
        if ("debt".equals(getType(data.incomeAccount)))
            return MoneyObject.Direction.lend;
        if ("debt".equals(getType(data.outcomeAccount)))
            return MoneyObject.Direction.debt;
        if (oneAccount)
            return data.income.signum() > 0 ? MoneyObject.Direction.income : MoneyObject.Direction.outcome;
        return MoneyObject.Direction.transfer;
    }

    private static String getType(AccountParser.AccountData side) {
        return side.account != null ? side.account.type : side.type;
    }

    /**
     * Built from the plugin id, day, sums, sides and payee, so the same bank operation gives the
     * same id on every run.
     */
    String getTransactionTempId(TransactionData data) {
        return "[tmp]" + mManifest.id +
                "#" + ZenDate.format(ZenDate.FORMAT_SQL, data.date) +
                "#" + data.income.stripTrailingZeros().toPlainString() +
                "#" + data.outcome.stripTrailingZeros().toPlainString() +
                "#" + getAccountKey(data.incomeAccount) +
                "#" + getAccountKey(data.outcomeAccount) +
                "#" + (data.payee != null ? data.payee : "");
    }

    private static String getAccountKey(AccountParser.AccountData side) {
        if (side.id != null)
            return side.id;
        return side.account != null ? side.account.id : side.type + ":" + side.instrument;
    }

    /**
     * One plugin transaction. incomeAccount and outcomeAccount are never null; their account is
     * the matched DalreTra account, or null with the candidates in accounts.
     */
    public static class TransactionData {
        String id;
        String incomeBankID;
        String outcomeBankID;
        MoneyObject.Direction direction;
        Date date;
        Long created;
        BigDecimal income;
        BigDecimal outcome;
        BigDecimal opIncome;
        BigDecimal opOutcome;
        Long opIncomeInstrument;
        Long opOutcomeInstrument;
        String payee;
        String comment;
        Integer mcc;
        Double latitude;
        Double longitude;
        AccountParser.AccountData incomeAccount;
        AccountParser.AccountData outcomeAccount;

        String getIncomeAccountId() {
            return getAccountId(incomeAccount);
        }

        String getOutcomeAccountId() {
            return getAccountId(outcomeAccount);
        }

        Set<String> getIncomeAccounts() {
            return incomeAccount.accounts;
        }

        Set<String> getOutcomeAccounts() {
            return outcomeAccount.accounts;
        }

        // The matched account, else the only candidate, else null.
        private static String getAccountId(AccountParser.AccountData side) {
            if (side.account != null)
                return side.account.id;
            return side.accounts.size() == 1 ? side.accounts.iterator().next() : null;
        }
    }
}
