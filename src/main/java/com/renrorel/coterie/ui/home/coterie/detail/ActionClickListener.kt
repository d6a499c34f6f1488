/*
 * Handles taps on the coterie detail screen's action view, with the path chosen by the activity's
 * state. For a non-owner, punch mode posts a DatePickedEvent carrying the formatted checked_in_ts
 * over EventBus and finishes the screen; otherwise the punch calendar is fetched through
 * punchViewModel and PunchCalendarActivity opens at that date. An owner goes on only when
 * LogUtils.checkLogin returns false: the "all" filter opens the calendar at the topic's created_ts
 * date, and any other filter shows previewDialog.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.ui.home.coterie.punch.DatePickedEvent
import com.renrorel.coterie.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

internal class ActionClickListener(private val activity: CoterieDetailActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!activity.isOwner) {
            // A missing topic or checked_in_ts ends the tap silently, and the same formatted date
            // feeds both the event and the calendar launch.
            val time = activity.topic?.checked_in_ts?.formatDate() ?: return
            if (activity.isPunchMode) {
                EventBus.getDefault()
                    .post(DatePickedEvent(time, 3))
                activity.finish()
                return
            }

            val coterieId = activity.coterie?.identifier ?: return
            // A coterie absent from CoterieStore is not blocked; only an expired flag of exactly
            // true shows the toast and stops the tap.
            CoterieStore.getCoterie(coterieId)?.let {
                if (it.me?.expired == true) {
                    ToastUtils.show(
                        MyApp.instance,
                        MyApp.instance.getStringRes(R.string.not_pay_watch_limit)
                    )
                    return
                }
            }
            val punchId = activity.topic?.activity_id ?: return
            activity.punchViewModel.fetchPunchCalendarByTime(coterieId, punchId) {
                PunchCalendarActivity.launch(
                    activity,
                    coterieId,
                    it,
                    null,
                    time
                )
            }
            return
        }
        if (!LogUtils.checkLogin(activity)) {
            when (activity.filter) {
                "all" -> {
                    val coterieId = activity.coterie?.identifier ?: return
                    val punchId = activity.topic?.activity_id ?: return
                    activity.punchViewModel.fetchPunchCalendarByTime(coterieId, punchId) {
                        PunchCalendarActivity.launch(activity, coterieId, it, null, activity.topic?.created_ts?.formatDate())
                    }
                }
                else -> {
                    activity.previewDialog.show(activity.supportFragmentManager, "previewDialog")
                }
            }
        }
    }
}
