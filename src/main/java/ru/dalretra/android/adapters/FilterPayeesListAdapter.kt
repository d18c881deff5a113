/*
 * Supplies the payee rows for a filter screen. reloadData reads payee strings from the transaction
 * table on an IO thread, merges spellings that differ only in case, turns them into selectable
 * items and publishes them on the main thread. The list starts with a "no payee" entry whose id is
 * null. After it come the payees, selected ones first and then alphabetical ignoring case. While
 * not expanded, at most four rows show; clicks toggle selection and getSelectedPayees reports the
 * chosen ids.
 */
package ru.dalretra.android.adapters

import android.database.Cursor
import android.view.View
import android.view.ViewGroup

import java.util.Locale

import ru.dalretra.android.R
import ru.dalretra.android.DalreTra
import ru.dalretra.android.database.WorkWithDataBase
import ru.dalretra.android.fragments.FilterFragment
import ru.dalretra.android.holders.ViewHolder
import ru.dalretra.android.support.ZenUtils

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FilterPayeesListAdapter : FilterFragment.FilterAdapter() {


    /**
     * Replaced as a whole on each reload; it starts empty, so getCount returns 0 until the first
     * load finishes.
     */
    private var mItems: List<Item> = ArrayList()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder = ViewHolder.getViewHolder(FilterFragment.FilterViewHolder::class.java,
                convertView, parent)
        // While collapsed with more than four items, the fourth row is a "show all" row instead of an item. Its holder
        // object is null, which the click handler uses to tell it apart from real items.
        if (!expanded && position >= 3 && mItems.size > 4) {
            holder.`object` = null
            holder.titleLabel.setText(R.string.filter_show_all)
            holder.titleLabel.setTextColor(ZenUtils.getColor(R.color.gray))
            holder.checkBox.visibility = View.GONE
            holder.separator.visibility = View.VISIBLE
        } else {
            val item = getItem(position)
            holder.`object` = item
            holder.titleLabel.text = item.title
            holder.titleLabel.setTextColor(ZenUtils.getColor(R.color.black))
            holder.checkBox.isSelected = item.isSelected
            holder.checkBox.visibility = View.VISIBLE
            holder.checkBox.invalidate()
            holder.separator.visibility = View.GONE
        }
        // The listener reads mItems at click time, not bind time, so a reload between binding and
        // clicking makes the same position refer to the new list.
        holder.getView().setOnClickListener {
            if (holder.`object` == null) {
                expand()
            } else {
                // The shared Item is flipped in place, so getSelectedPayees sees the change
                // without a rebuild; notifyDataSetChanged redraws the checkbox.
                val item = mItems[position]
                item.isSelected = !mItems[position].isSelected
                notifyDataSetChanged()
            }
        }
        return holder.view
    }

    override fun getItem(position: Int): Item {
        return mItems[position]
    }

    override fun getCount(): Int {
        // With 10 items collapsed this gives 4 rows: three items plus the show-all row. Exactly 4
        // items show all 4 with no show-all row.
        return if (!expanded && mItems.size > 4) 4 else mItems.size
    }


    override fun reloadData() {
        loadPayees()
                .map { preparePayees(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ payees ->
                    mItems = payees
                    notifyDataSetChanged()
                }) { error -> DalreTra.reportException(error) }
    }

    // Distinct payees, case-insensitive; the last seen spelling wins
    private fun loadPayees(): Observable<Set<String>> {
        return Observable.create { subscriber ->
            val query = "SELECT payee FROM `transaction` WHERE payee NOTNULL"
            var cursor: Cursor? = null
            try {
                val payees = HashMap<String, String>()
                cursor = WorkWithDataBase.getDb().rawQuery(query, null)
                while (cursor.moveToNext()) {
                    val payee = cursor.getString(0)
                    val key = payee.lowercase(Locale.getDefault())
                    payees[key] = payee
                }
                subscriber.onNext(payees.values.toMutableSet())
                subscriber.onCompleted()
            } catch (e: Exception) {
                subscriber.onError(e)
            } finally {
                // The null check covers rawQuery throwing before cursor is assigned; otherwise the
                // cursor is closed on both success and error.
                if (cursor != null) {
                    cursor.close()
                }
            }
        }
    }

    fun preparePayees(payees: Set<String>): List<Item> {
        val withoutMerchant = ZenUtils.getString(R.string.payee_empty)
        // The no-payee entry is added before sorting, so it always stays first; its checked state
        // depends on whether the selection holds null.
        val list = mutableListOf(Item(null, withoutMerchant, selected.contains(null)))
        // Selected items sort before unselected ones, then by lowercase title. For example,
        // unselected "apple" and selected "zoo" come out as "zoo", "apple".
        list.addAll(
                payees.toList().map { Item(it, it, selected.contains(it)) }.sortedWith { object1, object2 ->
                    if (object1.isSelected != object2.isSelected) {
                        if (object1.isSelected) -1 else 1
                    } else {
                        object1.title.lowercase(Locale.getDefault()).compareTo(object2.title.lowercase(Locale.getDefault()))
                    }
                })
        return list
    }

    fun getSelectedPayees(): Set<String?> {
        // The no-payee row contributes null to the result, so callers receive null when
        // transactions without a payee are chosen.
        return mItems.filter { it.isSelected == true }.map { it.id }.toSet()
    }

    data class Item(val id: String?, val title: String, var isSelected: Boolean)

}
