/*
 * Builds the account list and its money summary in one pass. Profile accounts are filtered to
 * those with no role or the current user's role, turned into list items, and their balances are
 * summed into an AccountReportFragment.Report in the user's currency. If a "debt" account exists,
 * its transactions are grouped into per-payee debtor and lender rows, and its net replaces that
 * account's balance. Both item lists are then sorted and per-currency pie slices are laid out.
 * With an adapter, the results are handed to it on the main thread, where callbacks fire and the
 * list is refreshed.
 */
package ru.dalretra.android.fragments;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.AccountListFragment.AccountAdapter;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.widget.PieChart;

/**
 * Runnable that recomputes everything on each run. Only the report field and the adapter's fields
 * outlive a run.
 */
class AccountReportLoader implements Runnable {
    /**
     * May be null. Then run stops after filling the report and nothing is posted to the main
     * thread.
     */
    final AccountAdapter adapter;
    /**
     * Told the resulting balance, have and available values on the main thread; null entries are
     * skipped.
     */
    final LinkedList<Callback> callbacks;
    /**
     * The statistics of the last run. Without an adapter a run computes only these and hands
     * nothing on (AccountReportFragment.Report.getReport).
     */
    AccountReportFragment.Report report;

    AccountReportLoader(AccountAdapter adapter, LinkedList<Callback> callbacks) {
        this.adapter = adapter;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        // Target currency for every converted sum below. Its symbol is used only for the currency
        // pie.
        final Long currency = Profile.getUser().currency;
        final String symbol = Profile.getInstrument(currency).getSymbol();

        // Holds every kept account, including archived and out-of-balance ones; it becomes
        // data[1].
        final ArrayList<AccountAdapter.Item> itemsTotal = new ArrayList<AccountAdapter.Item>();
        // Holds only accounts that count in the balance; it becomes data[0].
        final ArrayList<AccountAdapter.Item> items = new ArrayList<AccountAdapter.Item>();
        // The field is set at the start, so while the run is in progress it points at a report
        // that is still being filled.
        final AccountReportFragment.Report report = this.report = new AccountReportFragment.Report();
        // Positive balances of active, non-debt accounts, keyed by instrument and kept in that
        // instrument's own units (not converted).
        final HashMap<Long, BigDecimal> currencySums = new HashMap<Long, BigDecimal>();
        // If several "debt" accounts exist, the last one iterated overwrites these three values.
        AccountAdapter.Item debtItem = null;
        String debtId = null;
        boolean debtInBalance = false;

        int archivedCountTotal = 0;
        int archivedCount = 0;
        // One-shot flags, so each header is added at most once per list. noCredits stays true
        // unless an in-balance account with spare credit has a negative balance.
        boolean noDebtors = true;
        boolean noLenders = true;
        boolean noCredits = true;
        boolean noArchive = true;
        boolean noArchiveTotal = true;
        AccountAdapter.Item archivedHeader = null;

        for( Account account : Profile.accounts.values() ) {            
            // исключаем чужие счета
            if( account.role != null && !account.role.equals(Profile.getUser().lid) ) continue;
            
            final AccountAdapter.Item item = new AccountAdapter.Item();
            final Instrument instrument = account.getInstrument();
            item.id = account.id;
            item.title = account.getTitle();
            item.balance = account.getBalance();
            item.symbol = instrument.getSymbol();
            item.viewType = AccountAdapter.VIEW_TYPE_ACCOUNT;

            if( account.isArchived() ) {
                // A single header object is shared by both lists. In items it appears only when at
                // least one archived account is also in balance.
                if( archivedHeader == null ) {
                    archivedHeader = new AccountAdapter.Item();
                    archivedHeader.viewType = AccountAdapter.VIEW_TYPE_BUTTON;
                    archivedHeader.type = AccountAdapter.TYPE_ARCHIVE_TITLE;
                    archivedHeader.title = ZenUtils.getString(R.string.accountList_showArchived);
                }

                if( noArchiveTotal ) {
                    noArchiveTotal = false;
                    itemsTotal.add(archivedHeader);
                }

                if( account.isInBalance() && noArchive ) {
                    noArchive = false;
                    items.add(archivedHeader);
                }

                archivedCountTotal++;
                if( account.isInBalance() ) {
                    archivedCount++;
                }

                // type is a bit mask: the archive flag is ORed with the kind flag set by the
                // switch below, and the comparator sorts on the combined value.
                item.type |= AccountAdapter.TYPE_ARCHIVE;
            }
            // Unknown type strings fall to the default branch and are treated as cash.
            switch( account.type ) {
                case "ccard":
                case "checking":
                    item.type |= AccountAdapter.TYPE_CARD;
                    // Available credit = limit + balance, floored at zero. Example: limit 1000
                    // with balance -300 gives 700; with balance -1200 it gives -200, which becomes
                    // 0.
                    if( account.creditLimit != null && account.creditLimit.signum() > 0 ) {
                        item.viewType = AccountAdapter.VIEW_TYPE_ACCOUNT_WITH_LIMIT;
                        item.available = account.creditLimit.add(item.balance);
                        if( item.available.signum() < 0 ) {
                            item.available = BigDecimal.ZERO;
                        }
                    }
                    break;
                case "emoney":
                    item.type |= AccountAdapter.TYPE_EMONEY;
                    break;
                case "debt":
                    item.type |= AccountAdapter.TYPE_DEBT;
                    debtId = item.id;
                    debtInBalance = account.isInBalance();
                    break;
                case "loan":
                    item.type |= AccountAdapter.TYPE_LOAN;
                    break;
                case "deposit":
                    item.type |= AccountAdapter.TYPE_DEPOSIT;
                    break;
                case "cash":
                default:
                    item.type |= AccountAdapter.TYPE_CASH;
                    break;
            }

            // Balance converted from the account's instrument into the user currency. The sign
            // tests below still use the unconverted item.balance.
            final BigDecimal balance = Instrument.convert(item.balance, instrument.lid, currency);
            if( (item.type & AccountAdapter.TYPE_DEBT) == 0 ) {
                int balanceSign = item.balance.signum();
                // Archived accounts are listed but add nothing to any sum.
                if( !account.isArchived() ) {
                    if( balanceSign > 0 ) {
                        report.totalHave = report.totalHave.add(balance);
                        BigDecimal currencySum = currencySums.get(instrument.lid);
                        if( currencySum == null ) {
                            currencySum = item.balance;
                        } else {
                            currencySum = item.balance.add(currencySum);
                        }
                        currencySums.put(instrument.lid, currencySum);
                    } else {
                        // Zero and negative balances land here, so a negative value grows the
                        // positive totalMinus. Example: -250 adds 250; zero adds nothing.
                        report.totalMinus = report.totalMinus.subtract(balance);
                    }

                    if( account.isInBalance() ) {
                        if( balanceSign > 0 ) {
                            report.have = report.have.add(balance);
                        } else {
                            report.minus = report.minus.subtract(balance);
                        }

                        // An account with positive available credit contributes that credit
                        // instead of its balance. Otherwise only a positive balance counts as
                        // available.
                        if( item.available != null && item.available.signum() == 1 ) {
                            final BigDecimal available = Instrument.convert(item.available, instrument.lid, currency);
                            report.available = report.available.add(available);
                            if( balanceSign < 0 ) {
                                noCredits = false;
                            }
                        } else if( balanceSign > 0 ) {
                            report.available = report.available.add(balance);
                        }
                    }
                }

            } else {
                // The debt account stores its converted balance for now. The payee pass below
                // replaces it with lend minus debt when that pass succeeds.
                debtItem = item;
                debtItem.balance = balance;
            }

            itemsTotal.add(item);
            if( account.isInBalance() ) {
                items.add(item);
            }
        }

        // Reads transactions that have a null state, touch the debt account on either side and
        // carry a non-empty merchant or payee title, in date order.
        if( debtId != null ) {
            Cursor debtCursor = null;
            try {
                String[] whereArgs = {debtId, debtId};
                debtCursor = WorkWithDataBase.getDb()
                        .rawQuery("SELECT tr.income, tr.outcome, tr.incomeAccount, tr.outcomeAccount, " +
                                "COALESCE(m.title, tr.payee) AS payee, " +
                                "tr.opIncome, tr.opIncomeInstrument, tr.opOutcome, tr.opOutcomeInstrument " +
                                "FROM `transaction` AS tr " +
                                "LEFT JOIN merchant AS m ON tr.merchant = m.id " +
                                "WHERE tr.state IS NULL " +
                                "AND (tr.incomeAccount = ? OR tr.outcomeAccount = ?) " +
                                "AND COALESCE(m.title, tr.payee, '') != '' " +
                                "ORDER BY date", whereArgs);

                if( debtCursor.moveToFirst() ) {
                    final HashMap<String, AccountAdapter.Item> payees = new HashMap<String, AccountAdapter.Item>();
                    List<String> userAccountsList = Profile.getUserAccountsIdsList();
                    // Cursor columns: 0 income, 1 outcome, 2/3 income/outcome account, 4 payee,
                    // 5/6 opIncome and its instrument, 7/8 opOutcome and its instrument.
                    do {
                        AccountAdapter.Item itemPayee = null;
                        final Account incomeAccount = Profile.getAccount(debtCursor.getString(2));
                        final Account outcomeAccount = Profile.getAccount(debtCursor.getString(3));
                        Long instrumentId = null;
                        BigDecimal incomeOperation = null;
                        BigDecimal outcomeOperation = null;
                        // Money moved into the debt account is taken from the other side's
                        // opOutcome and counts as owed to the user (added). Money moved out uses
                        // opIncome and is subtracted. The plain amount and the counterpart
                        // account's instrument are used when the op value is missing, below 0.01
                        // or has no instrument.
                        if( incomeAccount.hasType("debt") ) {
                            incomeOperation  = ObjectTable.readCursor(BigDecimal.class, debtCursor,7);
                            instrumentId = ObjectTable.readCursor(Long.class, debtCursor,8);
                            if( incomeOperation == null || incomeOperation.doubleValue() < 0.01 || instrumentId == null ) {
                                incomeOperation  = ObjectTable.readCursor(BigDecimal.class, debtCursor,1);
                                instrumentId = outcomeAccount.instrument;
                            }
                        } else {
                            outcomeOperation  = ObjectTable.readCursor(BigDecimal.class, debtCursor,5);
                            instrumentId = ObjectTable.readCursor(Long.class, debtCursor,6);
                            if( outcomeOperation == null || outcomeOperation.doubleValue() < 0.01 || instrumentId == null ) {
                                outcomeOperation  = ObjectTable.readCursor(BigDecimal.class, debtCursor,0);
                                instrumentId = incomeAccount.instrument;
                            }
                        }
                        Instrument instrument = Profile.getInstrument(instrumentId);
                        if (instrument == null || (incomeOperation == null && outcomeOperation == null)) {
                            // In a do-while, continue still reaches moveToNext, so the row is just
                            // skipped.
                            continue;
                        }

                        String titlePayee = debtCursor.getString(4);
                        String id = ZenUtils.getSqlLowerTitle(titlePayee);
                        if( id.length() == 0 ) {
                            continue;
                        }
                        // Rows are keyed by lowercased payee plus currency short title, so one
                        // payee with debts in two currencies gives two rows.
                        String key = id + "_" + instrument.shortTitle;
                        itemPayee = payees.get(key);
                        if( itemPayee == null ) {
                            itemPayee = new AccountAdapter.Item();
                            itemPayee.id = id;
                            itemPayee.title = titlePayee;
                            itemPayee.balance = BigDecimal.ZERO;
                            itemPayee.userBalance = BigDecimal.ZERO;
                            itemPayee.instrument = instrumentId;
                            itemPayee.symbol = instrument.getSymbol();
                            payees.put(key, itemPayee);
                        }

                        if( incomeOperation != null ) {
                            itemPayee.balance = itemPayee.balance.add(incomeOperation);
                        }
                        if( outcomeOperation != null ) {
                            itemPayee.balance = itemPayee.balance.subtract(outcomeOperation);
                        }
                        // && binds tighter than ||. userBalance counts only rows whose other side
                        // is one of the user's own accounts other than the debt account itself.
                        if( userAccountsList.contains(debtCursor.getString(2)) && !debtCursor.getString(2).equals(debtId) ||
                                userAccountsList.contains(debtCursor.getString(3)) && !debtCursor.getString(3).equals(debtId) ) {
                            if( incomeOperation != null ) {
                                itemPayee.userBalance = itemPayee.userBalance.add(incomeOperation);
                            }
                            if( outcomeOperation != null ) {
                                itemPayee.userBalance = itemPayee.userBalance.subtract(outcomeOperation);
                            }
                        }
                    } while( debtCursor.moveToNext() );

                    AccountAdapter.Item headerDebitors;
                    AccountAdapter.Item headerLenders;
                    for( AccountAdapter.Item itemPayee : payees.values() ) {
                        double total = itemPayee.balance.doubleValue();
                        double userTotal = itemPayee.userBalance.doubleValue();
                        // A payee is shown only when both totals are beyond ±0.01. The displayed
                        // balance is then the user-side balance.
                        if( (total > 0.01 || total < -0.01) && (userTotal > 0.01 || userTotal < -0.01) ) {
                            itemPayee.balance = itemPayee.userBalance;
                            // Positive means the payee owes the user: a debtor, added to
                            // report.lend. Otherwise the payee is a lender, shown as a positive
                            // amount and added to report.debt. Example: userBalance -500 gives a
                            // lender row of 500.
                            if( userTotal > 0.01 ) {
                                if( noDebtors ) {
                                    noDebtors = false;
                                    headerDebitors = new AccountAdapter.Item();
                                    headerDebitors.viewType = AccountAdapter.VIEW_TYPE_HEADER;
                                    headerDebitors.type = AccountAdapter.TYPE_DEBTOR_TITLE;
                                    headerDebitors.title = ZenUtils.getString(R.string.accountList_debtors);
                                    itemsTotal.add(headerDebitors);
                                    if( debtInBalance ) {
                                        items.add(headerDebitors);
                                    }
                                }
                                itemPayee.type = AccountAdapter.TYPE_DEBTOR;
                                report.lend = report.lend.add(Instrument.convert(itemPayee.balance, itemPayee.instrument, currency));
                            } else {
                                if( noLenders ) {
                                    noLenders = false;
                                    headerLenders = new AccountAdapter.Item();
                                    headerLenders.viewType = AccountAdapter.VIEW_TYPE_HEADER;
                                    headerLenders.type = AccountAdapter.TYPE_LENDER_TITLE;
                                    headerLenders.title = ZenUtils.getString(R.string.accountList_lenders);
                                    itemsTotal.add(headerLenders);
                                    if( debtInBalance ) {
                                        items.add(headerLenders);
                                    }
                                }
                                itemPayee.type = AccountAdapter.TYPE_LENDER;
                                itemPayee.balance = itemPayee.userBalance.abs();
                                report.debt = report.debt.add(Instrument.convert(itemPayee.balance, itemPayee.instrument, currency));
                            }
                            itemPayee.viewType = AccountAdapter.VIEW_TYPE_PAYEE;
                            itemsTotal.add(itemPayee);
                            // Payee rows and their headers reach the in-balance list only if the
                            // debt account itself is in balance.
                            if( debtInBalance ) {
                                items.add(itemPayee);
                            }
                        }
                    }
                    if( debtItem != null ) {
                        // Net position in the user currency. Example: lend 800 and debt 500 give
                        // 300.
                        debtItem.balance = report.lend.subtract(report.debt);
                    }
                } else {
                    if( debtItem != null ) {
                        // No matching transactions means no outstanding debts, so the debt account
                        // shows zero.
                        debtItem.balance = BigDecimal.ZERO;
                    }
                }
            } catch( Exception ex ) {
                // On any failure the debt account keeps whatever balance it had reached so far.
                // The cursor is still closed by finally.
                DalreTra.reportException(ex);
            } finally {
                if( debtCursor != null ) {
                    debtCursor.close();
                }
            }
        }

        if( debtItem != null ) {
            // Debt net goes into the totals here; have and minus are added further down.
            report.totalBalance = report.totalBalance.add(debtItem.balance);
            if( debtInBalance ) {
                report.balance = report.balance.add(debtItem.balance);
            }
        }

        Comparator<AccountAdapter.Item> comparator = new Comparator<AccountAdapter.Item>() {
            @Override
            public int compare(AccountAdapter.Item lhs, AccountAdapter.Item rhs) {
                // Orders by the type bit mask ascending, then by title ignoring case. This groups
                // headers with their rows when their type values are adjacent.
                return lhs.type > rhs.type ? 1 : (lhs.type < rhs.type ? -1 : lhs.title.compareToIgnoreCase(rhs.title));
            }
        };

        // sort
        Collections.sort(itemsTotal, comparator);
        Collections.sort(items, comparator);

        final AccountAdapter.Data[] data = new AccountAdapter.Data[2];
        data[0] = new AccountAdapter.Data();
        data[1] = new AccountAdapter.Data();

        data[0].items = items;
        data[1].items = itemsTotal;

        data[0].archivedCount = archivedCount;
        data[1].archivedCount = archivedCountTotal;

        if( noCredits ) {
            // available is reported only when some in-balance account is actually using credit.
            report.available = null;
        }

        // balance
        report.balance = report.balance.add(report.have).subtract(report.minus);
        report.totalBalance = report.totalBalance.add(report.totalHave).subtract(report.totalMinus);

        // currencies
        if( currencySums.size() > 0 ) {
            final ArrayList<AccountReportFragment.CurrencyItem> list = new ArrayList< AccountReportFragment.CurrencyItem>();
            // Each share is 100 × converted sum / totalHave. Example: totalHave 1000 and an
            // equivalent of 250 give 25.
            final double total = report.totalHave.doubleValue();
            for( Long lid : currencySums.keySet() ) {
                final BigDecimal sum = currencySums.get(lid);
                final BigDecimal convert = Instrument.convert(sum, lid, currency);
                final double equivalentDouble = convert.doubleValue();

                // Drops currencies whose sum and equivalent are both under 0.01 in size.
                if( Math.abs(sum.doubleValue()) >= 0.01 || Math.abs(equivalentDouble) >= 0.01 ) {
                    final Instrument instrument = Profile.getInstrument(lid);
                    final AccountReportFragment.CurrencyItem currencyItem = new AccountReportFragment.CurrencyItem();
                    currencyItem.id = instrument.shortTitle;
                    currencyItem.sum = sum;
                    currencyItem.symbol = instrument.getSymbol();
                    currencyItem.percent = new BigDecimal(100 * equivalentDouble / total);
                    if( !lid.equals(currency) ) {
                        // An equivalent is set only for foreign currencies; the user currency row
                        // leaves it unset.
                        currencyItem.equivalent = convert;
                    }
                    list.add(currencyItem);
                }
            }
            // A pie is built only for two or more currencies. Otherwise report.symbol and
            // report.currencies are left unset.
            if( list.size() > 1 ) {
                Collections.sort(list, new Comparator<AccountReportFragment.CurrencyItem>() {
                    @Override
                    public int compare(AccountReportFragment.CurrencyItem lhs, AccountReportFragment.CurrencyItem
                            rhs) {
                        // Largest share first.
                        return rhs.percent.compareTo(lhs.percent);
                    }
                });

                report.symbol = symbol;
                report.currencies = list.toArray(new AccountReportFragment.CurrencyItem[list.size()]);
                final double pi2 = Math.PI * 2;
                double startAngle = 0;
                // Slices run back to back from angle 0. The last one is forced to end at 2π, so
                // rounding in the shares leaves no gap. Example: 60% and 40% give 0 to about 3.77,
                // then 3.77 to 2π.
                for( int i = 0; i < report.currencies.length; i++ ) {
                    final AccountReportFragment.CurrencyItem currencyItem = report.currencies[i];
                    currencyItem.innerRadius = 0.75f;
                    currencyItem.outerRadius = 1;
                    currencyItem.startAngle = startAngle;
                    currencyItem.color = PieChart.getColor(i);
                    if( i == report.currencies.length - 1 ) {
                        currencyItem.endAngle = pi2;
                    } else {
                        currencyItem.endAngle = Math.PI * 2 * currencyItem.percent.doubleValue() / 100 + startAngle;
                        startAngle = currencyItem.endAngle;
                    }
                }
            }
        }

        if( adapter == null ) {
            return;
        }

        // Loaded on the thread running this method, before the main-thread hand-off.
        final List<AccountAdapter.ConnectionData> connectionData = adapter.loadConnectionData();

        DalreTra.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Every adapter field is swapped at once on the main thread, then reloading is
                // cleared.
                adapter.mData = data;
                adapter.mConnections = connectionData;
                adapter.mReport = report;
                adapter.mReloading = false;

                for( Callback callback : callbacks ) {
                    if( callback != null ) {
                        callback.onCompleted(report.balance, report.have, report.available);
                    }
                }

                // If the adapter has queued callbacks, another reload is started before the list
                // is redrawn.
                if( adapter.mCallbacks.size() > 0 ) {
                    adapter.reloadData(null);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }
}
