/*
 * Loads the transactions and reminder markers that fall in the current challenge period, given
 * Settings that may be null. Missing or invalid settings give a null emission. Otherwise the
 * period is computed, a TransactionFilter is built over the default accounts, and one UNION ALL
 * query reads both tables. Every row goes into FetchedData, and rows with a null state and a
 * marker are also indexed by that marker.
 */
package ru.dalretra.android.holders

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.ArrayList
import java.util.Date
import ru.dalretra.android.fragments.EditSumForPeriodChallengeFragment.Settings
import ru.dalretra.android.holders.PredictionViewHolder.FetchedData
import ru.dalretra.android.support.ZenDate
import ru.dalretra.android.support.ZenUtils
import ru.dalretra.android.tableobjects.TransactionFilter
import rx.Observable
import rx.Subscriber

internal class FetchTransactionsForPeriodOnSubscribe(
        private val settings: Settings?,
        private val date: Date,
        private val db: SQLiteDatabase
) : Observable.OnSubscribe<FetchedData?> {

    override fun call(emitter: Subscriber<in FetchedData?>) {
        // Null settings and invalid settings are treated alike: one null item is emitted, then
        // completion, and no query runs.
        if (settings == null || !settings.isValid) {
            // настроек нет
            emitter.onNext(null)
            emitter.onCompleted()
        } else {
            // рассчитать период
            val start = PredictionViewHolder.getCurrentStartDate(settings, date)
            val end = PredictionViewHolder.getEndDate(start, settings.interval, settings.count, settings.endDate)

            // выборка данных
            val filter = TransactionFilter()
            filter.setDefaultAccounts()
            filter.fromDate = start
            // The end day is moved forward by one because the query compares date < toDate. For
            // example, an end of the 31st gives a bound of the 1st, so the whole last day is
            // included.
            filter.toDate = ZenDate.getDayWithOffset(end, 1)

            // Both SELECTs list nine columns in the same order, as UNION ALL requires, so rows
            // from both tables share one shape. The marker branch puts null in the reminderMarker
            // column.
            val sql = "" +
                    "SELECT income, outcome, incomeAccount, outcomeAccount, date, tag, state, reminderMarker, id FROM 'transaction' WHERE " +
                    "(state != 'deleted' OR state IS NULL) AND " +
                    "date >= '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.fromDate) + "' AND " +
                    "date <  '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.toDate) + "' AND " +
                    "(" +
                    "outcomeAccount IN " + ZenUtils.joinUids(filter.accounts) + " OR incomeAccount IN " + ZenUtils.joinUids(filter.accounts) +
                    ") " +
                    "" +
                    "UNION ALL " +
                    "" +
                    "SELECT income, outcome, incomeAccount, outcomeAccount, date, tag, state, null, id FROM 'reminderMarker' WHERE " +
                    "(state != 'deleted' OR state IS NULL) AND " +
                    "date >= '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.fromDate) + "' AND " +
                    "date <  '" + ZenDate.format("_yyyy_-_MM_-_dd_", filter.toDate) + "' AND " +
                    "(" +
                    "outcomeAccount IN " + ZenUtils.joinUids(filter.accounts) + " OR incomeAccount IN " + ZenUtils.joinUids(filter.accounts) +
                    ")"

            var cursor: Cursor? = null
            try {
                cursor = db.rawQuery(sql, null)
                val data = FetchedData(transactions = ArrayList(), settings = settings, date = date)
                data.filter = filter

                // чтение транзакций
                if (cursor.moveToFirst()) {
                    do {
                        val transaction = PredictionViewHolder.getTransactionFromCursor(cursor)
                        data.transactions.add(transaction)
                         // непроставленные транзакции
                        if (transaction.state == null) {
                            val reminderMarker = transaction.reminderMarker
                            if (reminderMarker != null) {
                                data.transactionsByMarker[reminderMarker] = transaction
                            }
                        }
                    } while (cursor.moveToNext())
                }

                emitter.onNext(data)
                emitter.onCompleted()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
        }
    }

}
