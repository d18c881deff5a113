/*
 * Inflates a spending-forecast widget into a card and fills it from the local database through an
 * RxJava chain that reloadData starts. An observable from FetchSettingsOnSubscribe yields the
 * period settings, and FetchTransactionsForPeriodOnSubscribe turns them into FetchedData. Three
 * mappers then reduce that data step by step: first to outcome sums per bucket, then to remaining
 * amounts, then to formatted strings with a State. The work runs on the io scheduler and the
 * result is delivered on the main thread, where the holder shows either the forecast container or
 * the excess message. The companion's date helpers find the current period.
 */
package ru.dalretra.android.holders

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup

import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.Locale

import ru.dalretra.android.R
import ru.dalretra.android.DalreTra
import ru.dalretra.android.database.WorkWithDataBase
import ru.dalretra.android.fragments.EditSumForPeriodChallengeFragment
import ru.dalretra.android.support.Profile
import ru.dalretra.android.support.ZenDate
import ru.dalretra.android.support.ZenUtils
import ru.dalretra.android.tableobjects.ObjectTable
import ru.dalretra.android.tableobjects.Transaction
import ru.dalretra.android.tableobjects.TransactionFilter
import ru.dalretra.android.widget.TextView

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * The prediction layout is added under the view with id containerId inside parentCard, and all
 * later lookups search itemView.
 */
class PredictionViewHolder(parentCard: ViewGroup, containerId: Int) : RecyclerViewHolder(parentCard) {
    /**
     * Each value combines two checks made by getState: whether the clipped balance is below rest,
     * and whether restToday is zero or negative.
     */
    enum class State {
        NORMAL, OVERRUN_REST, OVERRUN_TODAY, OVERRUN_TODAY_REST
    }

    private val mTitleLabel: TextView
    private val mRestLabel: TextView
    private val mRestTitleLabel: TextView
    private val mRestTodayLabel: TextView
    private val mRestTodayTitleLabel: TextView
    private val mExcessMessageContainer: View
    private val mContainer: View
    private val mInfo: TextView
    private val mPlanned: TextView

    init {
        val parent = parentCard.findViewById<ViewGroup>(containerId)
        parent.addView(ZenUtils.inflateLayout(R.layout.widget_notification_prediction, parent))
        mTitleLabel = itemView.findViewById<TextView>(R.id.title_label)
        mRestLabel = itemView.findViewById<TextView>(R.id.available_label)
        mRestTitleLabel = itemView.findViewById<TextView>(R.id.rest_money_title_label)
        mRestTodayLabel = itemView.findViewById<TextView>(R.id.free_money_label)
        mRestTodayTitleLabel = itemView.findViewById<TextView>(R.id.free_money_title_label)
        mExcessMessageContainer = itemView.findViewById<View>(R.id.excess_message)
        mContainer = itemView.findViewById<View>(R.id.container)
        mInfo = itemView.findViewById<TextView>(R.id.info_label)
        mPlanned = itemView.findViewById<TextView>(R.id.planned_label)

        // The excess message container is clickable and is the only content left visible in the
        // zero state.
        itemView.findViewById<View>(R.id.widget_settings).setOnClickListener(WidgetSettingsClickListener)
        mExcessMessageContainer.setOnClickListener(ExcessMessageClickListener)
    }

    /**
     * A null view object and a failed chain both end in the zero state; an error is first wrapped
     * in an Exception and reported through DalreTra.
     */
    fun reloadData() {
        val db = WorkWithDataBase.getDb()
        loadData(db)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<ViewObject?> {
                    override fun call(viewObject: ViewObject?) {
                        if (viewObject != null) {
                            displayData(viewObject)
                        } else {
                            displayZeroState()
                        }
                    }
                }, object : Action1<Throwable> {
                    override fun call(error: Throwable) {
                        DalreTra.reportException(Exception(error))
                        displayZeroState()
                    }
                })
    }

    /**
     * The reference date is taken once, when the chain is built, so every stage compares against
     * the same instant. The mapper gets a null filter for getSum, while FetchedData.filter travels
     * on separately inside OutcomeData.
     */
    private fun loadData(db: SQLiteDatabase): Observable<ViewObject?> {
        val date = Date()
        return fetchSettings(db)
                .flatMap(object : Func1<EditSumForPeriodChallengeFragment.Settings?, Observable<FetchedData?>> {
                    override fun call(settings: EditSumForPeriodChallengeFragment.Settings?): Observable<FetchedData?> {
                        return fetchTransactionsForPeriod(settings, db, date)
                    }
                }).map(OutcomeDataMapper(null))
                .map(CalculatedDataMapper())
                .map(ViewObjectMapper())
    }

    private fun displayZeroState() {
        mExcessMessageContainer.setVisibility(View.VISIBLE)
        mContainer.setVisibility(View.GONE)
    }

    /**
     * The today title switches to the no-money text for both OVERRUN_TODAY states. The planned
     * label is still filled with a null argument, but it is hidden in that case.
     */
    private fun displayData(vo: ViewObject) {
        mExcessMessageContainer.setVisibility(View.GONE)
        mContainer.setVisibility(View.VISIBLE)

        mRestTodayLabel.setText(vo.restToday)
        mRestLabel.setText(vo.rest)
        mRestTitleLabel.setText(ZenUtils.getString(R.string.prediction_widget_available_money_label, vo.toDateShort))
        mRestTodayTitleLabel.setText(ZenUtils.getString(if (vo.state === State.OVERRUN_TODAY || vo.state === State.OVERRUN_TODAY_REST) R.string.prediction_widget_today_no_money else R.string.prediction_widget_today_available))
        mInfo.setText(vo.infoText)
        mPlanned.setText(ZenUtils.getString(R.string.prediction_widget_info_planned, vo.planned))

        mInfo.setVisibility(if (vo.infoText == null) View.GONE else View.VISIBLE)
        mPlanned.setVisibility(if (vo.planned == null) View.GONE else View.VISIBLE)

        // The title joins the day count, the plural form for that count from R.array.days, and the
        // end-date title built by ViewObjectMapper.
        mTitleLabel.setText(
                activity.getString(R.string.prediction_widget_title, vo.daysCount.toString(),
                        ZenUtils.getLocalizedCountString(vo.daysCount, R.array.days),
                        vo.title))
    }

    /**
     * Running totals per bucket. The outcome fields hold transactions that are neither planned nor
     * processed. The planned fields hold planned ones dated on or after the reference date. The
     * processed fields split processed ones into past, same day and future. Each Unrequired field
     * adds only transactions where isRequired is false, and each Day field adds only those on the
     * reference day.
     */
    data class OutcomeData(
            var outcome: BigDecimal = BigDecimal.ZERO,
            var outcomeDay: BigDecimal = BigDecimal.ZERO,
            var outcomePlanned: BigDecimal = BigDecimal.ZERO,
            var outcomeDayPlanned: BigDecimal = BigDecimal.ZERO,
            var processed: BigDecimal = BigDecimal.ZERO,
            var processedFuture: BigDecimal = BigDecimal.ZERO,
            var processedDay: BigDecimal = BigDecimal.ZERO,
            var processedUnrequired: BigDecimal = BigDecimal.ZERO,
            var processedUnrequiredFuture: BigDecimal = BigDecimal.ZERO,
            var processedUnrequiredDay: BigDecimal = BigDecimal.ZERO,
            var outcomeUnrequired: BigDecimal = BigDecimal.ZERO,
            var outcomeUnrequiredDay: BigDecimal = BigDecimal.ZERO,
            var outcomeUnrequiredPlanned: BigDecimal = BigDecimal.ZERO,
            var outcomeUnrequiredDayPlanned: BigDecimal = BigDecimal.ZERO,
            val settings: EditSumForPeriodChallengeFragment.Settings,
            val date: Date,
            val filter: TransactionFilter?
    )

    /**
     * fromDate and toDate are the first and last (inclusive) days of the current period. planned
     * carries the chosen outcomePlanned bucket.
     */
    data class CalculatedData(
            var sum: BigDecimal = BigDecimal.ZERO,
            var rest: BigDecimal = BigDecimal.ZERO,
            var restToday: BigDecimal = BigDecimal.ZERO,
            var planned: BigDecimal = BigDecimal.ZERO,
            var outcome: BigDecimal = BigDecimal.ZERO,
            var fromDate: Date,
            var toDate: Date,
            var date: Date)

    /**
     * A null planned or infoText hides the matching label in displayData.
     */
    data class ViewObject(
            var rest: String,
            var restToday: String,
            var balance: String,
            var planned: String? = null,
            var daysCount: Int = 0,
            var toDate: String,
            var toDateShort: String,
            var state: State,
            var title: String,
            var infoText: String? = null)

    /**
     * The mapper looks up transactionsByMarker by transaction id. A processed transaction with no
     * entry there is left out of every sum.
     */
    data class FetchedData(
            var filter: TransactionFilter? = null,
            var transactionsByMarker: MutableMap<String, Transaction> = HashMap<String, Transaction>(),
            val transactions: MutableList<Transaction>,
            val settings: EditSumForPeriodChallengeFragment.Settings,
            val date: Date)

    class OutcomeDataMapper(private val mFilter: TransactionFilter?) : Func1<FetchedData?, OutcomeData?> {
        override fun call(fd: FetchedData?): OutcomeData? {
            if (fd == null) {
                return null
            }
            val transactions = fd.transactions
            val data = OutcomeData(settings = fd.settings, date = fd.date, filter = fd.filter)
            val user = Profile.getUser()!!
            val instrument = user.getInstrument()
            for (transaction in transactions) {
                // Element 1 of the sums returned by getSum is used as this transaction's outcome.
                // A null there skips the transaction.
                val outcome = transaction.getSum(instrument.lid, mFilter)[1] ?: continue
                val isRequired = transaction.isRequired()
                // The sign decides the bucket: negative if the transaction's day is before the
                // reference date, zero if it is the same day, positive if it is later.
                val dateComparison = ZenDate.compareDate(transaction.getDate(), fd.date)
                if ("planned" == transaction.getState()) {
                    // An overdue planned transaction is added to processed only. It has no
                    // unrequired counterpart, so it drops out when flexibleOnly is set.
                    if (dateComparison < 0) {
                        data.processed += outcome
                    } else {
                        data.outcomePlanned += outcome
                        if (!isRequired) {
                            data.outcomeUnrequiredPlanned += outcome
                        }
                        if (dateComparison == 0) {
                            data.outcomeDayPlanned += outcome
                            if (!isRequired) {
                                data.outcomeUnrequiredDayPlanned += outcome
                            }
                        }
                    }
                } else if ("processed" == transaction.getState()) {
                    val markedTransaction = fd.transactionsByMarker[transaction.id] ?: continue
                    // A processed transaction counts as future when either it or its marked
                    // counterpart is dated after the reference day.
                    if (dateComparison > 0 || ZenDate.compareDate(markedTransaction.getDate(), fd.date) > 0) {
                        data.processedFuture += outcome
                        if (!isRequired) {
                            data.processedUnrequiredFuture += outcome
                        }
                    } else if (dateComparison == 0) {
                        data.processedDay += outcome
                        if (!isRequired) {
                            data.processedUnrequiredDay += outcome
                        }
                    } else {
                        data.processed += outcome
                        if (!isRequired) {
                            data.processedUnrequired += outcome
                        }
                    }
                } else {
                    // Every other state counts as spending whatever its date. Only same-day ones
                    // also go into the Day buckets.
                    data.outcome += outcome
                    if (!isRequired) {
                        data.outcomeUnrequired += outcome
                    }
                    if (dateComparison == 0) {
                        data.outcomeDay += outcome
                        if (!isRequired) {
                            data.outcomeUnrequiredDay += outcome
                        }
                    }
                }
            }
            return data
        }
    }

    /**
     * Turns bucket sums into the remaining budget for the whole period (rest) and for today
     * (restForToday), using either the average method or the proportional method.
     */
    class CalculatedDataMapper : Func1<OutcomeData?, CalculatedData?> {
        override public fun call(od: OutcomeData?): CalculatedData? {
            if (od == null) {
                return null
            }
            val startDate = PredictionViewHolder.getCurrentStartDate(od.settings, od.date)
            val endDate = PredictionViewHolder.getEndDate(startDate, od.settings.interval, od.settings.count, od.settings.endDate)
            val flexibleOnly = od.settings.flexibleOnly
            // With flexibleOnly set, every bucket comes from its Unrequired variant, so only
            // transactions that are not required count against the sum.
            val outcome = if (flexibleOnly) od.outcomeUnrequired else od.outcome
            val outcomeDay = if (flexibleOnly) od.outcomeUnrequiredDay else od.outcomeDay
            val outcomePlanned = if (flexibleOnly) od.outcomeUnrequiredPlanned else od.outcomePlanned
            val outcomeDayPlanned = if (flexibleOnly) od.outcomeUnrequiredDayPlanned else od.outcomeDayPlanned
            val processed = if (flexibleOnly) od.processedUnrequired else od.processed
            val processedDay = if (flexibleOnly) od.processedUnrequiredDay else od.processedDay
            val processedFuture = if (flexibleOnly) od.processedUnrequiredFuture else od.processedFuture
            val sum = od.settings.sum
            // Both counts include their first day. A period from day 1 to day 30 gives days = 30,
            // and a reference date equal to the start gives pastDays = 1.
            val days = (ZenDate.getIntervalInDays(startDate, endDate) + 1).toDouble() // Всего дней
            val pastDays = (ZenDate.getIntervalInDays(startDate, od.date) + 1).toDouble() // Если сегодня то 1
            var rest: BigDecimal
            var restForToday: BigDecimal

            // Average method: what is still free is spread evenly over the days left, today
            // included, and today's own activity is then applied. Example: sum 3000, outcome 1000,
            // outcomeDay 100, outcomePlanned 200, processedDay 0, days 30, pastDays 11. That gives
            // (3000-1000+100-200) = 1900, times 1/20 = 95, then 95-100+0+0 = -5, which is capped
            // at sum.
            if (od.settings.method == "average") {
                rest = sum - outcome
                restForToday = sum - outcome + outcomeDay - outcomePlanned - processedDay
                // BigDecimal(Double) keeps the exact binary value of the double, so the product
                // can carry many decimal places.
                restForToday = restForToday.multiply(BigDecimal(1 / (days - pastDays + 1)))
                restForToday = (restForToday - outcomeDay + processedDay + outcomeDayPlanned).min(sum)
            } else {
                rest = sum - outcome
                // Proportional method: the allowance grows with the share of the period that has
                // passed. Example: sum 3000, no planned or processed amounts, days 30, pastDays
                // 10, outcome 600. That gives 3000*10/30 - 600 = 400.
                restForToday = (sum - outcomePlanned - processed - processedDay - processedFuture)
                        .multiply(BigDecimal(pastDays / days)) + processed + processedDay + outcomeDayPlanned - outcome
                restForToday = restForToday.min(sum)
            }

            // rest is never below today's figure and never negative. With outcome 3500 against sum
            // 3000, rest becomes 0 unless restForToday is positive.
            rest = rest.max(restForToday).max(BigDecimal.ZERO)

            return CalculatedData(sum, rest, restForToday, outcomePlanned, outcome, startDate, endDate, od.date)
        }

    }

    /**
     * Formats CalculatedData for display and picks the State and an optional info message.
     */
    class ViewObjectMapper : Func1<CalculatedData?, ViewObject?> {
        override fun call(cd: CalculatedData?): ViewObject? {
            if (cd == null) {
                return null
            }
            val user = Profile.getUser()!!
            // A negative available balance is treated as zero for every comparison below.
            val balance = user.getAvailableMoney().max(BigDecimal.ZERO)
            val calendar = Calendar.getInstance()
            calendar.setTime(cd.toDate)
            val formattedRest = ZenUtils.getFormattedSum(cd.rest, BigDecimal.ZERO, user.getInstrument())
            val formattedBalance = ZenUtils.getFormattedSum(balance, BigDecimal.ZERO, user.getInstrument())
            // A negative restToday gets the R.string.minus prefix placed before the formatted
            // amount.
            val formattedRestToday = (if (cd.restToday.signum() < 0) ZenUtils.getString(R.string.minus) else "") +
                    ZenUtils.getFormattedSum(cd.restToday, BigDecimal.ZERO, user.getInstrument())
            // Counts today as well, so a reference date equal to toDate gives 1.
            val daysCount = ZenDate.getIntervalInDays(cd.date, cd.toDate).toInt() + 1 // плюс сегодня
            val toDateFormatted = ZenDate.format(cd.toDate, "_d_ _Mi_")
            val toDateShortFormatted = ZenDate.format(cd.toDate, "_d_ _Mj_")
            val rest = cd.rest
            val restToday = cd.restToday
            val state = getState(rest, restToday, balance)
            // The weekday name comes from the calendar set to toDate, in the device's default
            // locale.
            val title = ZenDate.format("_d_ _Mi_", cd.toDate) + ", " +
                    calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
            val vo = ViewObject(rest = formattedRest, restToday = formattedRestToday,
                    balance = formattedBalance, daysCount = daysCount, toDate = toDateFormatted,
                    toDateShort = toDateShortFormatted, state = state, title = title)
            // Planned spending is shown only when it is positive.
            vo.planned = if (cd.planned.signum() > 0)
                ZenUtils.getFormattedSum(cd.planned, BigDecimal.ZERO, user.getInstrument())
            else
                null
            // Only the first matching message is used: today's overrun of the balance, then
            // spending over sum, then planned spending over sum. The two overrun-of-sum cases also
            // clear planned so that only one note is shown.
            vo.infoText = if (balance < cd.restToday) {
                ZenUtils.getString(R.string.prediction_widget_info_today_overrun)
            } else if (cd.outcome > cd.sum) {
                vo.planned = null
                ZenUtils.getString(R.string.prediction_widget_info_outcome_overrun,
                        ZenUtils.getFormattedSum(cd.outcome, BigDecimal.ZERO, user.getInstrument()),
                        ZenUtils.getFormattedSum(cd.sum, BigDecimal.ZERO, user.getInstrument()))
            } else if (cd.planned > cd.sum) {
                vo.planned = null
                ZenUtils.getString(R.string.prediction_widget_info_planned_overrun,
                        ZenUtils.getFormattedSum(cd.planned, BigDecimal.ZERO, user.getInstrument()),
                        ZenUtils.getFormattedSum(cd.rest, BigDecimal.ZERO, user.getInstrument()))
            } else {
                null
            }
            return vo
        }

        /**
         * Example: rest 500, restToday 0, balance 300 gives OVERRUN_TODAY_REST. With a balance of
         * 600 instead, the result is OVERRUN_TODAY.
         */
        fun getState(rest: BigDecimal, restToday: BigDecimal, balance: BigDecimal): State {
            return if (balance < rest) {
                if (restToday.signum() <= 0) {
                    State.OVERRUN_TODAY_REST
                } else {
                    State.OVERRUN_REST
                }
            } else {
                if (restToday.signum() <= 0) {
                    State.OVERRUN_TODAY
                } else {
                    State.NORMAL
                }
            }
        }
    }


    /**
     * The settings can be null; the chain passes them on unchanged to fetchTransactionsForPeriod.
     */
    private fun fetchSettings(db: SQLiteDatabase): Observable<EditSumForPeriodChallengeFragment.Settings?> {
        return Observable.create(FetchSettingsOnSubscribe(db))
    }

    private fun fetchTransactionsForPeriod(
            settings: EditSumForPeriodChallengeFragment.Settings?,
            db: SQLiteDatabase,
            date: Date): Observable<FetchedData?> {
        return Observable.create(FetchTransactionsForPeriodOnSubscribe(settings, date, db))
    }

    companion object {
        /**
         * Expects the row's columns in a fixed order: income, outcome, income account, outcome
         * account, date, tags, state, reminder marker, id. Null income and outcome become zero,
         * and the date goes through ZenDate.getDayWithOffset with offset 0.
         */
        internal fun getTransactionFromCursor(cursor: Cursor): Transaction {
            val transaction = Transaction()
            transaction.income = ZenUtils.notNull(ObjectTable.readCursor(BigDecimal::class.java, cursor, 0), BigDecimal.ZERO)
            transaction.incomeAccount = ObjectTable.readCursor(String::class.java, cursor, 2)
            transaction.outcome = ZenUtils.notNull(ObjectTable.readCursor(BigDecimal::class.java, cursor, 1), BigDecimal.ZERO)
            transaction.outcomeAccount = ObjectTable.readCursor(String::class.java, cursor, 3)
            transaction.date = ZenDate.getDayWithOffset(ObjectTable.readCursor(Date::class.java, cursor, 4), 0)
            transaction.setTags(ObjectTable.readCursor(String::class.java, cursor, 5))
            transaction.state = ObjectTable.readCursor(String::class.java, cursor, 6)
            transaction.reminderMarker = ObjectTable.readCursor(String::class.java, cursor, 7)
            transaction.id = ObjectTable.readCursor(String::class.java, cursor, 8)
            return transaction
        }

        /**
         * Moves from settings.startDate one period at a time until the period's end is not before
         * currentDate. Example: a start on the 1st with an interval that adds one month, and today
         * the 15th two months later. The first and second periods end before today, so the start
         * of the third period is returned.
         */
        fun getCurrentStartDate(settings: EditSumForPeriodChallengeFragment.Settings, currentDate: Date): Date {
            var startDate = settings.startDate
            while (ZenDate.compareDate(getEndDate(startDate, settings.interval, settings.count, settings.endDate), currentDate) < 0) {
                startDate = ZenDate.addInterval(startDate, settings.interval, settings.count)
            }
            return startDate
        }

        /**
         * With a start date, an interval and a positive count, the end is one day before start
         * plus count intervals, which makes it the last day of the period. Otherwise the given
         * endDate is returned, and an exception is thrown if that is null too.
         */
        fun getEndDate(startDate: Date?, interval: String?, count: Int, endDate: Date?): Date {
            var endDate = endDate
            if (startDate != null && interval != null && count > 0) {
                val calendar = Calendar.getInstance()
                calendar.setTime(ZenDate.addInterval(startDate, interval, count))
                calendar.add(Calendar.DATE, -1)
                endDate = calendar.getTime()
            } else if (endDate == null) {
                throw kotlin.Exception("getEndDate: wrong input data")
            }
            return endDate!!
        }
    }
}
