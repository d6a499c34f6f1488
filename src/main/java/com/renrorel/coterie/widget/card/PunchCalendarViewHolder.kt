/*
 * Binds a PunchCalendarResponse to a CanlendarView and turns each date the user picks in it into a
 * DatePickedEvent posted on the default EventBus. The listener is replaced on every bind.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.api.request.PunchCalendarResponse
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.ui.home.coterie.punch.DatePickedEvent
import com.renrorel.coterie.ui.home.coterie.punch.widget.CanlendarView
import com.renrorel.coterie.utils.LogUtils.log as logDebug
import com.werb.library.c_2
import org.greenrobot.eventbus.EventBus
import java.util.Calendar
import java.util.Date

class PunchCalendarViewHolder(containerView: View) : c_2<PunchCalendarResponse>(containerView) {

    @field:com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    override fun a(data: PunchCalendarResponse, payloads: List<Any>) {

        // bindData receives true as its last argument whenever payloads is non-empty, as with a
        // partial rebind.
        logDebug("PunchCalendarViewHolder", "bindData")

        (a(ViewIds.canlendarView) as CanlendarView).bindData(identifier, data,
            payloads.isNotEmpty())
        // The listener reuses one Calendar created per bind. set() changes only the date, so the
        // time of day stays that of this bind.
        val instance = Calendar.getInstance()
        (a(ViewIds.canlendarView) as CanlendarView).setOnDatePickedListener(object :
                CanlendarView.OnDatePickedListener {

            override fun onDatePicked(year: Int, month: Int, day: Int, canPunchNum: Int) {
                // Calendar months start at 0, so a picked month 1 becomes 0.
                instance.set(year, month - 1, day)
                EventBus.getDefault().post(DatePickedEvent(Date(instance.timeInMillis).formatDate(), canPunchNum))
            }

        })
    }

    private var viewCache: HashMap<Int, View?>? = null

    override fun a(id: Int): View? {
        if(viewCache == null) viewCache = HashMap()
        val view =  viewCache!![id]
        return if (view == null) {
            val view2 = a()?.findViewById<View>(id)
            viewCache!![id] = view2
            view2
        } else view
    }

}
