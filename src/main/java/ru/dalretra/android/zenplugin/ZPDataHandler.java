/*
 * Collects accounts and transactions that a bank plugin reports through a JavaScript engine,
 * matches each incoming transaction against rows already stored, and turns it into a new or
 * updated Transaction. The constructor builds an AccountParser and a TransactionParser, and the
 * transaction parser receives the same account parser instance. Per item, addAccount and
 * addTransaction are called, and addTransaction runs id lookup, fuzzy scoring, transfer narrowing
 * and upsert. The processed transactions are kept in three id-keyed caches, which suggest then
 * reads and which saveResult turns into balance changes, corrections and one batched save. Shared
 * state is the caches, the running balances in mAccountsData and the countdown in mCreated.
 */
package ru.dalretra.android.zenplugin;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.User;

/**
 * Holds all state for one plugin run. Because the caches and balances are never cleared, an
 * instance serves a single pass: add items, optionally suggest, then saveResult.
 */
public class ZPDataHandler {
    private final ZenPlugin mPlugin;
    /**
     * Running balance per account id. updateBalance(Account) seeds it, transactions in saveResult
     * adjust it, and the result is compared with the balance the plugin reports.
     */
    private final HashMap<String, AccountParser.AccountData> mAccountsData = new HashMap<>();
    /**
     * Every transaction processed in this run, keyed by id. suggest and saveResult iterate it.
     */
    private final HashMap<String, Transaction> mTransactions = new HashMap<>();
    /**
     * Ids consumed by income, debt or transfer items. Lookups exclude them so that a later item
     * with the same data cannot match the same stored row.
     */
    private final HashMap<String, Transaction> mIncTransactions = new HashMap<>();
    /**
     * Ids consumed by outcome, lend or transfer items. Used the same way for the outgoing
     * direction.
     */
    private final HashMap<String, Transaction> mOutTransactions = new HashMap<>();
    /**
     * Last creation timestamp handed out by incrementCreated. It counts down from the first value.
     */
    private Long mCreated;

    /**
     * Result of the last saveResult call. It stays null until saveResult reaches its save step.
     */
    private ObjectTable.SaveEvent mEvent;
    private AccountParser mAccountParser;
    private TransactionParser mTransactionParser;

    public ObjectTable.SaveEvent getEvent() {
        return mEvent;
    }

    /**
     * Replaces the parser built in the constructor. Later addAccount, getAccount and saveResult
     * calls use the replacement.
     */
    void setAccountParser(AccountParser accountParser) {
        mAccountParser = accountParser;
    }

    /**
     * Replaces the parser built in the constructor. Later addTransaction and temporary-id lookups
     * use the replacement.
     */
    void setTransactionParser(TransactionParser transactionParser) {
        mTransactionParser = transactionParser;
    }

    /**
     * The skipped accounts stored on the plugin are handed to AccountParser. saveResult writes the
     * parser's current skipped set back to the plugin.
     */
    public ZPDataHandler(@NonNull ZenPlugin plugin, @NonNull ZPInteractor interactor) {
        mPlugin = plugin;
        mAccountParser = new AccountParser(plugin.manifest, interactor, plugin.getSkippedAccounts());
        mTransactionParser = new TransactionParser(plugin.manifest, mAccountParser);

    }

    /**
     * Delegates to the account parser's mapping.
     */
    HashMap<String, String> getAccountsMapping() {
        return mAccountParser.getAccountsMapping();
    }

    /**
     * Parsing registers the account with mAccountParser. From then on getAccount can resolve it
     * before it exists in the database.
     */
    void addAccount(JSValue value) throws Exception {
        mAccountParser.parseAccount(value);
    }

    /**
     * The parser returns null for items it drops, and those items change nothing. An existing row
     * marked deleted is only cached, so it is excluded from later lookups but keeps its data.
     * Otherwise the target account is narrowed, the row is created or merged, cached, and each
     * side's AccountData date is moved back to the earlier of its current date and the transaction
     * date.
     */
    void addTransaction(JSObject jsData) throws Exception {
        TransactionParser.TransactionData data = mTransactionParser.parseTransaction(jsData);
        if (data == null)
            return;

        Transaction transaction = findTransaction(data);
        if (transaction != null) {
            //Если мы нашли транзакцию в базе помеченную на удаление то ничего не делаем
            if ("deleted".equals(transaction.state)) {
                // Caching consumes the id for this direction, so later items with the same
                // temporary id or data skip this row.
                cacheTransaction(transaction, data.direction);
                return;
            }
        }

        // This must run before upsertTransaction, because upsertTransaction takes an account from
        // a candidate set only when the set holds exactly one id.
        restoreTransferIfPossible(data);
        transaction = upsertTransaction(transaction, data);

        if (transaction != null) {
            cacheTransaction(transaction, data.direction);
            // ZenUtils.min keeps the earlier date. For example, an account date two days after
            // this transaction's date becomes the transaction's date. saveResult later dates a new
            // account's correction from this value.
            data.incomeAccount.date = ZenUtils.min(data.incomeAccount.date, data.date);
            data.outcomeAccount.date = ZenUtils.min(data.outcomeAccount.date, data.date);
        }
    }

    /**
     * Narrows the candidate set of the unresolved side to one id, so that upsertTransaction can
     * book a transfer. The tries run in this order: the main account for cash, a single eligible
     * candidate, then an existing transfer partner. If none succeeds, the set is left untouched.
     */
    private void restoreTransferIfPossible(TransactionParser.TransactionData data) {
        //В одной стороне одиночный счет сбоку множественный счет
        if (!(
                (data.incomeAccount.account == null && data.incomeAccount.accounts.size() > 1) ||
                        (data.outcomeAccount.account == null && data.outcomeAccount.accounts.size() > 1)
        )) {
            // Neither side has an unresolved account with several candidates, so there is nothing
            // to narrow.
            return;
        }

        // Both values come from the side whose resolved account is null, and the income side is
        // checked first.
        String type = data.incomeAccount.account == null ? data.incomeAccount.type : data.outcomeAccount.type;
        Set<String> accounts = data.incomeAccount.account == null ? data.incomeAccount.accounts : data.outcomeAccount.accounts;
        if ("cash".equals(type)) {
            //В случае некорректного маппинга наличных пользуемся основным
            Account mainAccount = getAccount(Profile.getDefaultAccountId());
            // This applies only when the main account is one of the candidates. Otherwise the
            // general search below runs.
            if (mainAccount != null && accounts.contains(mainAccount.id)) {
                if (data.incomeAccount.account == null) {
                    data.incomeAccount.accounts.clear();
                    data.incomeAccount.accounts.add(mainAccount.id);
                    return;
                } else {
                    data.outcomeAccount.accounts.clear();
                    data.outcomeAccount.accounts.add(mainAccount.id);

                    return;
                }
            }
        }

        // Loaded, non-archived candidates in the current role are counted. Exactly one gives its
        // id. A second one resets the id to null and stops the loop. Example: for {archived A, B,
        // C}, B is taken, then C makes the result null.
        String accountID = null;
        for (String account : accounts) {
            Account accountObject = getAccount(account);
            if (accountObject == null)
                continue;
            //не берем архивные счета или счета в другом профайле
            if (accountObject.isArchived() || (accountObject.role != null && !accountObject.role.equals(Profile.getRoleId())))
                continue;

            //Нашли 1 счет возвращаем его
            if (accountID == null) {
                accountID = accountObject.id;
            } else {//Нашли больше одного счета
                accountID = null;
                break;
            }
        }

        //Перевода нет пробуем найти в существующих
        if (accountID == null) {
            // The instrument is taken from the unresolved side if it has one, else from the
            // resolved side's account.
            Long instrument = null;
            if (data.incomeAccount.account == null) {
                instrument = data.incomeAccount.instrument != null ? data.incomeAccount.instrument : data.outcomeAccount.account.instrument;
            } else {
                instrument = data.outcomeAccount.instrument != null ? data.outcomeAccount.instrument : data.incomeAccount.account.instrument;
            }
            // Passes the resolved side's account id, whether that side is the income side, the
            // mapped type and the instrument.
            Account anotherAccount = Account.getTransferAccount(
                    data.incomeAccount.account != null ? data.incomeAccount.account.id : data.outcomeAccount.account.id,
                    data.incomeAccount.account != null,
                    type,
                    instrument
            );
            accountID = anotherAccount != null ? anotherAccount.id : null;
        }
        //Нашли счет
        if (accountID != null) {
            // The set is replaced by the single found id, so the size-one rule in
            // upsertTransaction picks it.
            if (data.incomeAccount.account == null) {
                data.incomeAccount.accounts.clear();
                data.incomeAccount.accounts.add(accountID);
                return;
            } else {
                data.outcomeAccount.accounts.clear();
                data.outcomeAccount.accounts.add(accountID);
            }
        }
    }

    /**
     * An account added in this run takes precedence over the stored profile copy. This lets
     * accounts that are parsed but not yet saved resolve here.
     */
    @Nullable
    private Account getAccount(String accountID) {
        AccountParser.AccountData accountData = mAccountParser.getAddedAccount(accountID);
        Account account = accountData != null ? accountData.account : null;
        return account != null ? account : Profile.getAccount(accountID);
    }

    /**
     * Tries the lookups in order and the first hit wins: income bank id, outcome bank id, the item
     * id when it differs from both, the parser's temporary id, then a scored match over rows with
     * the same date and amounts. Returns null when all of them fail.
     */
    private Transaction findTransaction(TransactionParser.TransactionData data) {
        //Поиск транзакций по ID дохода и расхода
        Transaction transaction = null;
        if (data.incomeBankID != null) {
            transaction = findTransactionWithId(data.incomeBankID, data.direction);
        }
        if (transaction == null && data.outcomeBankID != null) {
            transaction = findTransactionWithId(data.outcomeBankID, data.direction);
        }
        //В случае если не нашли по приделам ID пробуем найти по ID транзакции
        if (transaction == null && data.id != null && !data.id.equals(data.incomeBankID) && !data.id.equals(data.outcomeBankID)) {
            transaction = findTransactionWithId(data.id, data.direction);
        }
        //Не нашли, пробуем поиск по временному ID дохода или расхода
        if (transaction == null) {
            transaction = findTransactionWithId(mTransactionParser.getTransactionTempId(data), data.direction);
        }
        //Транзакция не найдена, пробуем найти по данным
        if (transaction == null) {
            //Ищем все транзакции с такими же данными в базе
            ArrayList<Transaction> allTransactions = findAllTransactionsWithData(data, data.direction);
            if (allTransactions != null) {
                transaction = findTransactionWithData(data, allTransactions);
            }
        }

        return transaction;
    }

    /**
     * Scores each candidate and returns the best one. The maximum is 12: 2 for each matching
     * account side, 1 if not deleted, 2 for the same date, up to 2 for each amount side, and 1 for
     * the same type. Example: an identical non-deleted row scores 12, and the same row marked
     * deleted scores 11. A single candidate is returned without scoring.
     */
    private Transaction findTransactionWithData(TransactionParser.TransactionData data, @Nullable ArrayList<Transaction> allTransactions) {
        if (allTransactions == null || allTransactions.size() == 0)
            return null;

        if (allTransactions.size() == 1) {
            return allTransactions.get(0);
        } else {
            //Ищем транзакцию с максимальным коффицентом
            int maxK = -1;
            Transaction maxTransaction = null;
            for (Transaction transaction : allTransactions) {
                Account incAccount = Profile.getAccount(transaction.incomeAccount);
                Account outAccount = Profile.getAccount(transaction.outcomeAccount);

                //По счетам не нашли
                if (incAccount == null || outAccount == null) {
                    // One candidate whose stored accounts cannot be loaded ends the whole search
                    // with null, even when other candidates would match.
                    return null;
                }

                int k = 0;
                //Проверяем счета
                String dataIncID = data.incomeAccount.account != null ? data.incomeAccount.account.id : "";
                String dataOutID = data.outcomeAccount.account != null ? data.outcomeAccount.account.id : "";
                if (dataOutID.equals(transaction.outcomeAccount) || data.outcomeAccount.accounts.contains(transaction.outcomeAccount))
                    k += 2;
                if (dataIncID.equals(transaction.incomeAccount) || data.incomeAccount.accounts.contains(transaction.incomeAccount))
                    k += 2;

                //Коофицент для неудаленной транзакции
                if (!"deleted".equals(transaction.state))
                    k += 1;

                //Коофицент для даты
                if (ZenDate.compareDate(data.date, transaction.date) == 0)
                    k += 2;

                // When a side is unresolved, a blank Account supplies the instrument for the
                // comparisons below, so no null account is dereferenced.
                Account dataIncAccount = data.incomeAccount.account != null ? data.incomeAccount.account : new Account();
                Account dataOutAccount = data.outcomeAccount.account != null ? data.outcomeAccount.account : new Account();

                //Коофицент для суммы расхода
                if (transaction.opOutcomeInstrument != null && transaction.opOutcomeInstrument.equals(data.opOutcomeInstrument) && transaction.opOutcome != null && transaction.opOutcome.signum() > 0 && transaction.opOutcome.compareTo(data.opOutcome) == 0) {
                    k += 2;
                } else if ((data.opOutcome != null && transaction.opOutcome != null && transaction.opOutcome.signum() != 0) || data.outcome.compareTo(transaction.outcome) != 0 || (!outAccount.instrument.equals(dataOutAccount.instrument) && !checkInstrument(data.outcomeAccount.accounts, outAccount.instrument))) {
                    if (data.opOutcomeInstrument != null && data.opOutcomeInstrument.equals(incAccount.instrument) && data.opOutcome.compareTo(transaction.income) == 0) {
                        k += 1;
                    }
                } else {
                    // Plain outcome amounts are equal and the instrument matches the account or
                    // one of its candidates, so the side gets 2 points.
                    k += 2;
                }

                //Коофицент для суммы дохода
                if (transaction.opIncomeInstrument != null && transaction.opIncomeInstrument.equals(data.opIncomeInstrument) && transaction.opIncome != null && transaction.opIncome.signum() > 0 && transaction.opIncome.compareTo(data.opIncome) == 0) {
                    // Mirrors the outcome scoring for the income side, with income and outcome
                    // swapped.
                    k += 2;
                } else if ((data.opIncome != null && transaction.opIncome != null && transaction.opIncome.signum() != 0) || data.income.compareTo(transaction.income) != 0 || (!incAccount.instrument.equals(dataIncAccount.instrument) && !checkInstrument(data.incomeAccount.accounts, incAccount.instrument))) {
                    if (data.opIncomeInstrument != null && data.opIncomeInstrument.equals(outAccount.instrument) && data.opIncome.compareTo(transaction.outcome) == 0) {
                        k += 1;
                    }
                } else {
                    k += 2;
                }

                //Коофицент за тип транзакции
                if (transaction.getType().equals(data.direction)) {
                    k += 1;
                }

                // The comparison is strict, so on a tie the first candidate with the highest score
                // is kept.
                if (maxK < k) {
                    maxK = k;
                    maxTransaction = transaction;
                }
            }
            return maxTransaction;
        }
    }

    /**
     * Returns true when any candidate id loads from the profile with the given instrument. An
     * empty set gives false.
     */
    private boolean checkInstrument(Set<String> accountIDs, Long instrument) {
        for (String accountID : accountIDs) {
            Account acc = Profile.getAccount(accountID);
            if (acc != null && acc.instrument.equals(instrument)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null after reporting any failure, and findTransaction treats null as no match. An
     * empty list means the query found nothing.
     */
    @Nullable
    private ArrayList<Transaction> findAllTransactionsWithData(TransactionParser.TransactionData data, MoneyObject.Direction direction) {
        String tp = getTransactionPredicate(data, direction);
        Cursor cursor = null;
        try {
            // Both account joins are needed because the predicate refers to incAcc.instrument and
            // outAcc.instrument. "WHERE 1=1" lets a null predicate be left out without changing
            // the syntax.
            String q = "SELECT * from `transaction` LEFT JOIN `account` AS incAcc ON  `transaction`.incomeAccount = incAcc.id  LEFT JOIN `account` AS outAcc ON `transaction`.outcomeAccount = outAcc.id WHERE 1=1 " + (tp != null ? "AND " + tp : "");
            cursor = WorkWithDataBase.getDb().rawQuery(q, null);
            ArrayList<Transaction> resultArray = new ArrayList<>();
            Transaction tr;
            while (cursor.moveToNext()) {
                tr = new Transaction();
                tr.fromCursor(cursor);
                // The state column is read into the object because the scoring and addTransaction
                // check for "deleted".
                tr.state = cursor.getString(cursor.getColumnIndex("state"));
                resultArray.add(tr);
            }
            return resultArray;
        } catch (Exception ex) {
            DalreTra.reportException(ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reading the joinPredicates flag as AND for true and OR for false, as the date and side
     * clauses use it, the result is: a date match, AND an id not yet cached for this direction,
     * AND (the income clause OR the outcome clause). A clause whose inputs are missing is null.
     */
    String getTransactionPredicate(TransactionParser.TransactionData data, MoneyObject.Direction direction) {
        String result = null;
        String incPredicate = null, outPredicate = null;
        // The income clause is built only for a known income account with a positive amount. It
        // matches either that account with an equal operation or plain income, or a single-account
        // row on an outcome candidate with a matching outcome. Amounts are compared as REAL
        // against float text, for example income 100.5 becomes '100.5'.
        if (data.getIncomeAccountId() != null && data.income.signum() > 0) {
            incPredicate = ZenUtils.joinPredicates(false,
                    ZenUtils.joinPredicates(true,
                            String.format("incomeAccount = '%s'", data.getIncomeAccountId()),
                            ZenUtils.joinPredicates(false,
                                    data.opIncome == null ?
                                            null
                                            :
                                            String.format("cast(opIncome AS REAL) = '%s' AND opIncomeInstrument = '%s'", data.opIncome.floatValue(), data.opIncomeInstrument),
                                    String.format("cast(income AS REAL) = '%s'", data.income.floatValue())
                            )
                    ),
                    data.getOutcomeAccounts().size() == 0 ?
                            null
                            :
                            ZenUtils.joinPredicates(
                                    true,
                                    String.format("incomeAccount = outcomeAccount AND outcomeAccount IN %s ", ZenUtils.joinUids(data.getOutcomeAccounts())),
                                    ZenUtils.joinPredicates(
                                            false,
                                            data.opIncome == null ?
                                                    null
                                                    :
                                                    String.format("cast(outcome AS REAL) = '%s' AND outAcc.instrument = '%s'", data.opIncome.floatValue(), data.opIncomeInstrument),
                                            data.outcome.signum() <= 0 ?
                                                    null
                                                    :
                                                    String.format("cast(outcome AS REAL) = '%s'", data.outcome)
                                    )
                            )
            );
        }

        // Mirrors the income clause. It matches the outcome account with an equal operation or
        // plain outcome, or a single-account row on an income candidate with a matching income.
        if (data.getOutcomeAccountId() != null && data.outcome.signum() > 0) {
            outPredicate = ZenUtils.joinPredicates(false,
                    ZenUtils.joinPredicates(true,
                            String.format("outcomeAccount = '%s'", data.getOutcomeAccountId()),
                            ZenUtils.joinPredicates(false,
                                    data.opOutcome == null ?
                                            null
                                            :
                                            String.format("cast(opOutcome AS REAL) = '%s' AND opOutcomeInstrument = '%s'", data.opOutcome.floatValue(), data.opOutcomeInstrument),
                                    String.format("cast(outcome AS REAL) = '%s'", data.outcome.floatValue())
                            )
                    ),
                    data.getIncomeAccounts().size() == 0 ?
                            null
                            :
                            ZenUtils.joinPredicates(
                                    true,
                                    String.format("incomeAccount = outcomeAccount AND incomeAccount IN %s ", ZenUtils.joinUids(data.getIncomeAccounts())),
                                    ZenUtils.joinPredicates(
                                            false,
                                            data.opOutcome == null ?
                                                    null
                                                    :
                                                    String.format("cast(income AS REAL) = '%s' AND incAcc.instrument = '%s'", data.opOutcome.floatValue(), data.opOutcomeInstrument),
                                            data.income.signum() <= 0 ?
                                                    null
                                                    :
                                                    String.format("cast(income AS REAL) = '%s'", data.income)
                                    )
                            )
            );

        }
        // With a known creation time, the date clause also accepts the day before or after when
        // created is equal. Example: for an item on day D, rows on D-1 or D+1 with the same
        // created value match, and rows on D match in any case.
        result = ZenUtils.joinPredicates(true,
                        ZenUtils.joinPredicates(
                                //Если известно время создания, допускаем отклонение даты на +/- 1 день
                                false,
                                data.created != null ?
                                        String.format("(date = '%s' OR date = '%s') AND `transaction`.created = '%s'",
                                                ZenDate.format("_yyyy_-_MM_-_dd_", ZenDate.getDayWithOffset(data.date, -1)),
                                                ZenDate.format("_yyyy_-_MM_-_dd_", ZenDate.getDayWithOffset(data.date, 1)),
                                                data.created
                                        ) : null,
                                String.format("date = '%s'", ZenDate.format("_yyyy_-_MM_-_dd_", data.date))
                        ),
                        String.format("`transaction`.id NOT IN %s", ZenUtils.joinUids(cacheForTransactionsWithType(direction).keySet())),
                        ZenUtils.joinPredicates(
                                false,
                                incPredicate,
                                outPredicate)
        )
        ;

        return result;
    }



    /**
     * Merges the parsed item into the stored row, or into a fresh row when none was found. Account
     * sides, amounts, bank ids and operation amounts change only under the rules below, so values
     * already stored survive repeated imports.
     */
    private Transaction upsertTransaction(@Nullable Transaction transaction, @NonNull TransactionParser.TransactionData data) {
        boolean isNew;
        if (transaction == null) {
            isNew = true;
            transaction = new Transaction();
            // A new row gets a random UUID, the current user and the item's date and creation
            // time.
            transaction.setInserted();
            transaction.id = UUID.randomUUID().toString();
            transaction.user = Profile.getUserId();
            transaction.date = data.date;
            transaction.created = data.created;
        } else {
            isNew = false;
            // clearState resets the flags, so later setters mark only what this item changes.
            transaction.clearState();

            //При редактировании сбрасываем теги которые для коррекции
            if (transaction.tag != null && transaction.tag.size() == 1 && transaction.tag.iterator().next().equals(Profile.getCorrectionTagId())) {
                // A row whose only tag is the correction tag is treated as new, so it takes the
                // item's payee, mcc, comment and coordinates, and its tag is cleared.
                isNew = true;
                transaction.setTag(null);
            }
        }

        //Только для новой транзакции
        if (isNew) {
            // These descriptive fields are set only for new rows. Existing rows keep their values.
            transaction.originalPayee = (data.payee != null && data.payee.length() > 0) ? data.payee : null;
            transaction.mcc = data.mcc;
            transaction.comment = data.comment;
            transaction.latitude = data.latitude;
            transaction.longitude = data.longitude;
        }

        //Если у транзакции нет времени создания, задаем его
        if (transaction.created == null) {
            // Rows still without a creation time get the next value from the countdown.
            transaction.created = incrementCreated();
        }

        // Each side id is the resolved account, else the only candidate, else null.
        // upsertTransaction relies on restoreTransferIfPossible to leave a single candidate.
        String incomeAccountID = data.incomeAccount.account != null ? data.incomeAccount.account.id : (data.incomeAccount.accounts.size() == 1 ? data.incomeAccount.accounts.iterator().next() : null),
                outcomeAccountID = data.outcomeAccount.account != null ? data.outcomeAccount.account.id : (data.outcomeAccount.accounts.size() == 1 ? data.outcomeAccount.accounts.iterator().next() : null);

        //Если нет сохраненной тр-и то записываем туда данные
        //Или если счета не совпали и сумма одной из сторон ноль, то считаем что поменял способ прихода, либо поменял счета.
        if (transaction.incomeAccount == null || (incomeAccountID != null && ZenUtils.objectEqual(transaction.outcomeAccount, outcomeAccountID) && !ZenUtils.objectEqual(transaction.incomeAccount, incomeAccountID) && ZenUtils.objectEqual(transaction.incomeAccount, transaction.outcomeAccount) && transaction.income.signum() == 0 && data.income.signum() > 0)) {
            if (incomeAccountID != null) {
                transaction.setIncomeAccount(incomeAccountID);
            }
            // With no income id, the row mirrors the outcome account with zero income, which makes
            // it a single-account outcome.
            if (transaction.incomeAccount == null) {
                transaction.setIncomeAccount(outcomeAccountID);
                transaction.setIncome(BigDecimal.ZERO);
            } else {
                transaction.setIncome(data.income);
            }
        } else if (data.incomeAccount.account != null && ZenUtils.objectEqual(transaction.incomeAccount, data.incomeAccount.account.id) && transaction.income.signum() > 0 && data.income.signum() > 0 && data.opIncome != null && transaction.income.compareTo(data.income) != 0 && Math.abs((data.income.doubleValue() - transaction.income.doubleValue()) / data.income.doubleValue()) < 0.05) {
            //Если счет совпал и разница сумм меньше 5%, то записываем сумму из данных
            transaction.setIncome(data.income);
        }

        // Mirrors the income rules for the outcome side, with the accounts swapped.
        if (transaction.outcomeAccount == null || (outcomeAccountID != null && ZenUtils.objectEqual(transaction.incomeAccount, incomeAccountID) && !ZenUtils.objectEqual(transaction.outcomeAccount, outcomeAccountID) && ZenUtils.objectEqual(transaction.outcomeAccount, transaction.incomeAccount) && transaction.outcome.signum() == 0 && data.outcome.signum() > 0)) {
            if (outcomeAccountID != null) {
                transaction.setOutcomeAccount(outcomeAccountID);
            }
            if (transaction.outcomeAccount == null) {
                transaction.setOutcomeAccount(incomeAccountID);
                transaction.setOutcome(BigDecimal.ZERO);
            } else {
                transaction.setOutcome(data.outcome);
            }
        } else if (data.outcomeAccount.account != null && ZenUtils.objectEqual(transaction.outcomeAccount, data.outcomeAccount.account.id) && transaction.outcome.signum() > 0 && data.outcome.signum() > 0 && data.opOutcome != null && transaction.outcome.compareTo(data.outcome) != 0 && Math.abs((data.outcome.doubleValue() - transaction.outcome.doubleValue()) / data.outcome.doubleValue()) < 0.05) {
            transaction.setOutcome(data.outcome);
        }

        //Если счет Долги и отличается сумма прихода и расхода
        if (transaction.income != null && transaction.outcome != null && !ZenUtils.objectEqual(transaction.incomeAccount, transaction.outcomeAccount) && Profile.getDebtAccountId().equals(transaction.incomeAccount) && transaction.income.compareTo(transaction.outcome) != 0) {
            transaction.setIncome(transaction.outcome);
        }

        // For a transfer out of the debt account, the outcome is forced to the income.
        if (transaction.outcome != null && transaction.income != null && !ZenUtils.objectEqual(transaction.incomeAccount, transaction.outcomeAccount) && Profile.getDebtAccountId().equals(transaction.outcomeAccount) && transaction.outcome.compareTo(transaction.income) != 0) {
            transaction.setOutcome(transaction.income);
        }

        // A temporary id is null, empty or contains "[tmp]". In that case the parser's temporary
        // id is used instead.
        String bankId = isTemporaryId(data.id) ? mTransactionParser.getTransactionTempId(data) : data.id;
        // The income bank id is null for an unresolved side. A temporary one falls back to bankId,
        // except on a single-account row with no positive income. A real one is kept as given.
        String bankIncomeId = bankId;
        if (data.incomeAccount.account == null) {
            bankIncomeId = null;
        } else if (isTemporaryId(data.incomeBankID)) {
            if (ZenUtils.objectEqual(incomeAccountID, outcomeAccountID) && data.income.signum() <= 0)
                bankIncomeId = null;
        } else {
            bankIncomeId = data.incomeBankID;
        }

        String bankOutcomeId = bankId;
        if (data.outcomeAccount.account == null) {
            bankOutcomeId = null;
        } else if (isTemporaryId(data.outcomeBankID)) {
            if (ZenUtils.objectEqual(incomeAccountID, outcomeAccountID) && data.outcome.signum() <= 0)
                bankOutcomeId = null;
        } else {
            bankOutcomeId = data.outcomeBankID;
        }

        // A stored bank id is replaced only while it is temporary, so a real bank id is never
        // overwritten.
        if (bankIncomeId != null && isTemporaryId(transaction.incomeBankID) && !bankIncomeId.equals(transaction.incomeBankID)) {
            transaction.incomeBankID = bankIncomeId;
            transaction.setUpdated();
        }

        if (bankOutcomeId != null && isTemporaryId(transaction.outcomeBankID) && !bankOutcomeId.equals(transaction.outcomeBankID)) {
            transaction.outcomeBankID = bankOutcomeId;
            transaction.setUpdated();
        }

        //Обновляем операционные суммы и валюты
        if (data.incomeAccount.account != null && data.incomeAccount.account.id.equals(transaction.incomeAccount) && data.opIncome != null && (transaction.opIncome == null || data.opIncome.compareTo(transaction.opIncome) != 0)) {
            transaction.opIncome = data.opIncome;
            transaction.opIncomeInstrument = data.opIncomeInstrument;
            transaction.setUpdated();
        }

        if (data.outcomeAccount.account != null && data.outcomeAccount.account.id.equals(transaction.outcomeAccount) && data.opOutcome != null && (transaction.opOutcome == null || data.opOutcome.compareTo(transaction.opOutcome) != 0)) {
            transaction.opOutcome = data.opOutcome;
            transaction.opOutcomeInstrument = data.opOutcomeInstrument;
            transaction.setUpdated();
        }

        //Для транзакции по одному счету заполняем payee из данных
        if (ZenUtils.objectEqual(transaction.incomeAccount, transaction.outcomeAccount) && transaction.merchant == null && data.payee != null && data.payee.length() > 0 && (transaction.payee == null || transaction.payee.length() == 0)) {
            transaction.setPayee(data.payee);
        }

        //Удаляем теги, а для переводов также payee и merchant
        if (!ZenUtils.objectEqual(transaction.incomeAccount, transaction.outcomeAccount)) {
            if (transaction.tag != null)
                transaction.tag = null;
            if (MoneyObject.Direction.transfer.equals(transaction.getType())) {
                transaction.payee = null;
                transaction.merchant = null;
            }
        }

        return transaction;
    }

    /**
     * Single quotes are doubled before the id goes into the SQL. A temporary id excludes rows
     * already cached for this direction, so repeated temporary ids map to successive rows. A real
     * id does not exclude them and finds the same row again. A null id gives null.
     */
    @Nullable
    private Transaction findTransactionWithId(String bankID, MoneyObject.Direction direction) {
        Transaction transaction = null;
        String predicate = null;
        if (bankID != null) {
            String escapedID = bankID.replace("'", "''");
            if (isTemporaryId(bankID)) {
                predicate = String.format("(incomeBankID = '%s' OR outcomeBankID = '%s') AND id NOT IN %s", escapedID, escapedID, ZenUtils.joinUids(cacheForTransactionsWithType(direction).keySet()));
            } else {
                predicate = String.format("(incomeBankID = '%s' OR outcomeBankID = '%s') ", escapedID, escapedID);
            }
            transaction = ObjectTable.findFirstWithPredicate(Transaction.class, predicate);
        }
        return transaction;
    }

    private boolean isTemporaryId(String bankID) {
        return bankID == null || bankID.length() == 0 || bankID.contains("[tmp]");
    }

    /**
     * Income and debt map to the income cache, outcome and lend to the outcome cache, and anything
     * else, transfers included, to the full cache.
     */
    private HashMap<String, Transaction> cacheForTransactionsWithType(MoneyObject.Direction type) {
        HashMap<String, Transaction> dataSet;
        if (MoneyObject.Direction.income.equals(type) || MoneyObject.Direction.debt.equals(type)) {
            dataSet = mIncTransactions;
        } else if (MoneyObject.Direction.outcome.equals(type) || MoneyObject.Direction.lend.equals(type)) {
            dataSet = mOutTransactions;
        } else {
            dataSet = mTransactions;
        }
        return dataSet;
    }

    /**
     * A transfer goes into both direction caches, so both income and outcome lookups exclude it.
     * Every row also goes into mTransactions.
     */
    private void cacheTransaction(Transaction transaction, MoneyObject.Direction direction) {
        if (MoneyObject.Direction.income.equals(direction) || MoneyObject.Direction.debt.equals(direction) || MoneyObject.Direction.transfer.equals(direction)) {
            mIncTransactions.put(transaction.id, transaction);
        }
        if (MoneyObject.Direction.outcome.equals(direction) || MoneyObject.Direction.lend.equals(direction) || MoneyObject.Direction.transfer.equals(direction)) {
            mOutTransactions.put(transaction.id, transaction);
        }
        mTransactions.put(transaction.id, transaction);

    }

    /**
     * Sends new rows, and updated untagged non-deleted single-account rows, to the suggestion
     * service and applies the returned accounts, payee, merchant and tags. Records with unknown
     * ids or unresolvable accounts are skipped. IOException is silent and other errors are
     * reported. An error stops the loop, and changes already applied remain.
     */
    public void suggest() {
        ArrayList<Transaction> transactions = new ArrayList<>();
        for (Transaction transaction : mTransactions.values()) {
            if (transaction.isInserted() || (transaction.isUpdated() && (transaction.tag == null || transaction.tag.size() == 0) && !"deleted".equals(transaction.getState()) && ZenUtils.objectEqual(transaction.incomeAccount, transaction.outcomeAccount))) {
                transactions.add(transaction);
            }
        }

        if (transactions.size() != 0) {
            try {
                JSONArray suggestions = DalreTraAPI.suggest(transactions);
                for (int i = 0; i < suggestions.length(); i++) {
                    JSONObject jsTransaction = suggestions.getJSONObject(i);
                    Transaction transaction = mTransactions.get(jsTransaction.getString("id"));
                    if (transaction == null) {
                        continue;
                    }

                    String incomeAccountID = ZPCast.jsonGet(String.class, jsTransaction, "incomeAccount");
                    String outcomeAccountID = ZPCast.jsonGet(String.class, jsTransaction, "outcomeAccount");
                    if (incomeAccountID == null || outcomeAccountID == null) {
                        continue;
                    }

                    Account incomeAccount = getAccount(incomeAccountID), outcomeAccount = getAccount(outcomeAccountID);
                    if (incomeAccount == null || outcomeAccount == null) {
                        continue;
                    }

                    // A transfer is never collapsed onto a single account when Account.equals
                    // reports both accounts as equal.
                    if (transaction.getType().equals(MoneyObject.Direction.transfer) && incomeAccount.equals(outcomeAccount)) {
                        continue;
                    }

                    transaction.setIncomeAccount(incomeAccountID);
                    transaction.setOutcomeAccount(outcomeAccountID);

                    if (ZenUtils.objectEqual(incomeAccount.id, outcomeAccount.id)) {
                        transaction.setPayee(ZPCast.jsonGet(String.class, jsTransaction, "payee"));
                        transaction.setMerchant(ZPCast.jsonGet(String.class, jsTransaction, "merchant"));

                        JSONArray tags = null;
                        try {
                            // org.json throws when "tag" is missing or not an array, and that case
                            // is handled as having no tags.
                            tags = jsTransaction.getJSONArray("tag");
                        } catch (Exception ignored) {
                        }
                        if (tags != null && tags.length() > 0) {
                            for (int j = 0; j < tags.length(); j++) {
                                transaction.addTagId(ZenUtils.unwrapNull((String) tags.get(j)));
                            }
                            // If adding the ids left an empty tag collection, the tag is set to
                            // null.
                            if (transaction.tag != null && transaction.tag.size() == 0) {
                                transaction.setTag(null);
                            }
                        } else {
                            transaction.setTag(null);
                        }
                    } else {
                        // A suggested second account turns the row into a two-account row. The
                        // missing amount is converted between the two instruments, and tags, payee
                        // and merchant are cleared.
                        MoneyObject.Direction type = transaction.getType();
                        if (type.equals(MoneyObject.Direction.income)) {
                            transaction.setOutcome(Instrument.convert(transaction.income, incomeAccount.instrument, outcomeAccount.instrument));
                        } else if (type.equals(MoneyObject.Direction.outcome)) {
                            transaction.setIncome(Instrument.convert(transaction.outcome, outcomeAccount.instrument, incomeAccount.instrument));
                        }
                        transaction.setTag(null);
                        transaction.setPayee(null);
                        transaction.setMerchant(null);
                    }
                }
            } catch (Exception ex) {
                if (!(ex instanceof IOException)) {
                    DalreTra.reportException(ex);
                }
            }
        }
    }

    /**
     * Writes income into sum[0] and outcome into sum[1]. For a debt-type side, the other side's
     * amount is converted into its instrument. Both values become null when an account is missing
     * or conversion fails, and the finally block always writes them, so no value from a previous
     * call survives.
     */
    private void getTransactionSum(Transaction transaction, BigDecimal[] sum) {
        BigDecimal income = null, outcome = null;
        try {
            Account incomeAccount = getAccount(transaction.incomeAccount);
            Account outcomeAccount = getAccount(transaction.outcomeAccount);
            if (incomeAccount != null && outcomeAccount != null) {
                income = incomeAccount.hasType("debt") ?
                        Instrument.convert(transaction.outcome, outcomeAccount.instrument, incomeAccount.instrument) : transaction.income;
                outcome = outcomeAccount.hasType("debt") ?
                        Instrument.convert(transaction.income, incomeAccount.instrument, outcomeAccount.instrument) : transaction.outcome;
            }
        } catch (Exception e) {
            income = null;
            outcome = null;
        } finally {
            sum[0] = income;
            sum[1] = outcome;
        }
    }

    /**
     * Saves everything in one context. With no added accounts, the plugin is removed and nothing
     * is saved. Otherwise balances are seeded, each changed row adds its income and subtracts its
     * outcome, and updated rows reverse their stored version. Then account fields are synced,
     * corrections are made, the context is saved, and the event is trimmed and posted.
     */
    void saveResult() throws Exception {
        if (!mAccountParser.hasAddedAccounts()) {
            mPlugin.remove();
        } else {
            for (String id : mAccountParser.getAddedAccounts().keySet()) {
                AccountParser.AccountData accountData = mAccountParser.getAddedAccount(id);
                Account account = accountData.account;
                if (account != null) {
                    updateBalance(account);
                }
            }
            ObjectTable.Context context = new ObjectTable.Context();
            Long changed = ZenDate.getUnixTimestamp();
            HashSet<String> notChanged = new HashSet<>();
            Account account;
            BigDecimal[] sum = new BigDecimal[2];
            for (Transaction transaction : mTransactions.values()) {
                // Deleted rows and untouched rows take no part in the balances or the save.
                if ("deleted".equals(transaction.state) || !(transaction.isInserted() || transaction.isUpdated())) {
                    continue;
                }
                transaction.setContext(context);
                transaction.changed = changed;

                // Rows flagged updated but without real changes are skipped for balances. They are
                // collected so they can be removed from the event after the save.
                if (!transaction.isInserted() && !transaction.isChanged()) {
                    notChanged.add(transaction.id);
                    continue;
                }

                getTransactionSum(transaction, sum);
                updateBalance(transaction.incomeAccount, sum[0], true);
                updateBalance(transaction.outcomeAccount, sum[1], false);

                if (transaction.isInserted()) {
                    // Clearing and re-flagging leaves a new row marked only as inserted.
                    transaction.clearState();
                    transaction.setInserted();
                } else {
                    try {
                        // The stored version is loaded by id and its effect is reversed: its
                        // income is subtracted and its outcome added back. A failed load is
                        // ignored.
                        Transaction dbTransaction = new Transaction(transaction.id);
                        getTransactionSum(dbTransaction, sum);
                        updateBalance(dbTransaction.incomeAccount, sum[0], false);
                        updateBalance(dbTransaction.outcomeAccount, sum[1], true);
                    } catch (Exception ignored) {
                    }
                }
            }

            for (String id : mAccountsData.keySet()) {
                AccountParser.AccountData accountData = mAccountsData.get(id);
                BigDecimal pluginBalance;
                account = accountData.account;
                pluginBalance = accountData.balance;
                // Accounts known only from transactions have balances that started at zero, so the
                // value is the net change of this run. A nonzero change is applied to the stored
                // account.
                if (account == null) {
                    Account dbAccount = getAccount(id);
                    if (dbAccount != null && pluginBalance.signum() != 0) {
                        dbAccount.updateBalance(pluginBalance);
                        dbAccount.setContext(context);
                    }
                } else {
                    AccountParser.AccountData data = mAccountParser.getAddedAccount(account.id);
                    if (data != null) {
                        if (data.creditLimit != null && !ZenUtils.objectEqual(account.creditLimit, data.creditLimit)) {
                            account.creditLimit = data.creditLimit;
                            account.setUpdated();
                        }
                        if (data.startBalance != null && !ZenUtils.objectEqual(account.startBalance, data.startBalance)) {
                            account.startBalance = data.startBalance;
                            account.setUpdated();
                        }
                        if (data.balance != null && !ZenUtils.objectEqual(account.balance, data.balance)) {
                            account.balance = data.balance;
                            account.setUpdated();
                        }
                        if (account.addSyncId(data.syncID)) {
                            account.setUpdated();
                        }
                        if (account.enableSMS != null && account.enableSMS) {
                            account.enableSMS = false;
                            account.setUpdated();
                        }
                        if (!ZenUtils.objectEqual(account.pluginConnection, mPlugin.getConnection().id)) {
                            account.pluginConnection = mPlugin.getConnection().id;
                            account.setUpdated();
                        }
                        if (!ZenUtils.objectEqual(account.company, mPlugin.manifest.company)) {
                            account.company = mPlugin.manifest.company;
                            account.setUpdated();
                        }
                        if (account.isInserted()) {
                            account.clearState();
                            account.setInserted();
                        }
                        if (account.isInserted() || account.isUpdated()) {
                            account.setContext(context);
                            account.changed = changed;
                        }
                        // The correction is the reported balance minus the computed one, or zero
                        // when the plugin gave no balance. Example: reported 1000 and computed 950
                        // give 50. Amounts under 0.01 in absolute value are ignored.
                        BigDecimal correction = data.balance == null ? BigDecimal.ZERO : data.balance.subtract(pluginBalance).stripTrailingZeros();
                        if (!(Math.abs(correction.doubleValue()) < 0.01)) {
                            boolean needToMakeNormalCorrection = true;
                            // A positive correction first tries to delete a single-account row on
                            // this account whose outcome equals the correction. If the deletion
                            // succeeds, no correction row is made.
                            if (correction.signum() > 0) {
                                // попробуем отменить неисполненный расход на подобную сумму
                                Transaction zeroCorrection = ObjectTable.findFirstWithPredicate(Transaction.class,
                                        "incomeAccount = outcomeAccount AND outcomeAccount = '" + account.id + "' AND outcome = '" + correction + "'");
                                if (zeroCorrection != null) {
                                    try {
                                        zeroCorrection.deleteNow();
                                        needToMakeNormalCorrection = false;
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            if (needToMakeNormalCorrection) {
                                // Transaction.getCorrection may return null, and then no
                                // correction is booked.
                                Transaction transaction = Transaction.getCorrection(account.id, null, correction);
                                if (transaction != null) {
                                    transaction.setContext(context);
                                    transaction.changed = changed;
                                    transaction.created = incrementCreated();
                                    // A new account's correction is dated the day before the
                                    // earliest transaction, but no later than
                                    // ZenDate.getDayWithOffset(0).
                                    if (account.isInserted() && data.date != null) {
                                        Date startCorrectionDate = ZenDate.getDayWithOffset(data.date, -1);
                                        Date endCorrectionDate = ZenDate.getDayWithOffset(0);
                                        transaction.date = ZenUtils.min(startCorrectionDate, endCorrectionDate);
                                    } else {
                                        transaction.date = ZenDate.getDayWithOffset(0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ObjectTable.SaveEvent event = new ObjectTable.SaveEvent();
            context.save(WorkWithDataBase.getDb(), event);

            HashMap<String, Account> skipped = mAccountParser.getSkippedAccounts();
            // The skipped set is stored on the plugin, or null when it is empty.
            mPlugin.setSkippedAccounts(skipped.size() > 0 ? skipped.values() : null);

            // Rows in notChanged are removed from the updated list. An empty list is removed, and
            // an empty map becomes null, so the event reports only real changes.
            if (event.hasObjects() && event.updated != null && event.updated.get(Transaction.class) != null) {
                ArrayList<ObjectTable> updated = event.updated.get(Transaction.class);
                for (Iterator<ObjectTable> iterator = updated.iterator(); iterator.hasNext(); ) {
                    ObjectTable object = iterator.next();
                    if (notChanged.contains(object.id)){
                        iterator.remove();
                    }
                }
                if (updated.size() == 0) {
                    event.updated.remove(Transaction.class);
                    if (event.updated.size() == 0) {
                        event.updated = null;
                    }
                }
            }
            // The event is stored even when empty, but it is posted to the bus only when it has
            // objects.
            mEvent = event;
            if (event.hasObjects()) {
                DalreTra.getEventBus().post(event);
            }
        }
    }

    /**
     * Seeds the running balance once per account, and later calls keep the existing entry. New
     * deposit and loan accounts start at zero, other new accounts at their start balance, and
     * existing accounts at their stored balance.
     */
    private void updateBalance(Account account) {
        AccountParser.AccountData accountData = mAccountsData.get(account.id);
        if (accountData == null) {
            accountData = new AccountParser.AccountData();
            accountData.account = account;
            if (account.isInserted()) {
                accountData.balance = account.hasType("deposit") || account.hasType("loan") ? BigDecimal.ZERO : account.startBalance;
            } else {
                accountData.balance = account.balance;
            }
            mAccountsData.put(account.id, accountData);
        }
    }

    /**
     * A null sum is ignored. A null flag replaces the balance with the sum, true adds the sum and
     * false subtracts it. A missing balance counts as zero. Example: balance 100, sum 30 and flag
     * false give 70.
     */
    private void updateBalance(String accountID, BigDecimal sum, Boolean income) {
        if (sum != null) {
            AccountParser.AccountData accountData = mAccountsData.get(accountID);
            if (accountData == null) {
                accountData = new AccountParser.AccountData();
                mAccountsData.put(accountID, accountData);
            }
            BigDecimal balance = accountData.balance != null ? accountData.balance : BigDecimal.ZERO;
            accountData.balance = income == null ? sum : (income ? balance.add(sum) : balance.subtract(sum));
        }
    }

    /**
     * The first call, or any call while the counter is 0, returns the current Unix timestamp. Each
     * later call returns one less, so the values are distinct and count down.
     */
    private Long incrementCreated() {
        Long createdDate;
        if (mCreated == null || mCreated == 0) {
            mCreated = ZenDate.getUnixTimestamp();
            createdDate = mCreated;
        } else {
            mCreated -= 1;
            createdDate = mCreated;
        }
        return createdDate;
    }

    /**
     * Books and saves a transfer at once, outside any context, with both amounts set to the
     * absolute value. Example: -250 gives 250 on each side. The assert is checked only when
     * assertions are enabled.
     */
    static void makeTransfer(String fromAccountID, String toAccountID, BigDecimal amount) {
        Transaction transaction = new Transaction();
        transaction.outcomeAccount = fromAccountID;
        transaction.incomeAccount = toAccountID;
        transaction.outcome = amount.abs();
        transaction.income = amount.abs();
        User user = Profile.getUser();
        assert user != null;
        transaction.user = user.lid;
        transaction.date = ZenDate.getDayWithOffset(0);
        transaction.save();
    }
}
