/*
 * Acts the same as WidgetSettingsClickListener: a tap starts WidgetSettingsActivity from the
 * current activity with EXTRA_WIDGET_TYPE set to sum_for_period.
 */
package ru.dalretra.android.holders

import android.content.Intent
import android.view.View
import ru.dalretra.android.DalreTra
import ru.dalretra.android.activities.WidgetSettingsActivity

internal object ExcessMessageClickListener : View.OnClickListener {

    override fun onClick(view: View) {
        val i = Intent(DalreTra.getCurrentActivity(), WidgetSettingsActivity::class.java)
        i.putExtra("EXTRA_WIDGET_TYPE", "sum_for_period")
        DalreTra.getCurrentActivity()!!.startActivity(i)
    }

}
