/*
 * Applies a fetched punch-calendar response to the activity. It tags the response with the current
 * user and the self flag, adds it to the adapter once, picks the date to load and loads the
 * calendar. If AccountStore says the mark pop hint has not been shown, the calendar load waits for
 * the permission request, and each of the two consumers loads it afterwards.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.PunchCalendarInfoResponse
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.CoterieRequests as CoterieReq
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.CoterieTextUtils

class InitInfoAction(private val activity: PunchCalendarActivity, private val selectTime: String?) : (PunchCalendarInfoResponse) -> Unit {
  override fun invoke(p1: PunchCalendarInfoResponse) = applyResponse(p1)

  fun applyResponse(response: PunchCalendarInfoResponse) {
    val currentUser = activity.currentUser
    // Throws if the activity has no current user.
    response.userInfo = currentUser!!

    response.isLastItem = activity.self

    val adapter = activity.adapter()
    val punchDataList = adapter.items().filterIsInstance<PunchCalendarInfoResponse>()
    // 插入PunchCalendarInfoResponse
    if (punchDataList.isEmpty()) {
      activity.adapter().addItem(response)
    }
    // An explicit selectTime wins; otherwise today's date is used only when viewing self, else
    // null is passed on.
    var selectedTime: String? = null
    if (!selectTime.isNullOrEmpty()) {
      selectedTime = selectTime
    } else if (activity.self) {
      selectedTime = CoterieTextUtils.instance.formatCurrentDate()
    }
    // Default hint from the response; the permission consumer may overwrite it.
    activity.showMarkHint = response.showMarkHint
    if (!AccountStore.isShownMarkPopHint) {
      // 先检查批注高亮权限，再加载日历
      val disposable = CoterieReq
          .checkPermission(activity.identifierOf(), activity.userId, Permissions.remark_and_highlight.name)
          .compose(RequestHelper.applySchedulers())
          .compose(RequestHelper.handleErrors(activity.identifierOf()))
          .subscribe(HandlePermissionConsumer(selectedTime, activity, response), HandleErrorConsumer(selectedTime, activity, response))
      RequestHelper.bindTo(disposable, activity)
    } else {
      activity.loadCalendar(selectedTime, true)
    }
    if (activity.adapter().getItemCount() == 0) {
      activity.adapter().addItem(Empty(R.drawable.icon_empty_topic, activity.stringOf(R.string.empty_topic)))
    }
  }
}
