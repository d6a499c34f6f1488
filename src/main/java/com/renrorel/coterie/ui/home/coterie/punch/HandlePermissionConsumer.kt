/*
 * Success consumer for the permission request: it sets the activity's showMarkHint from whether
 * the reply authorizes remark_and_highlight, then loads the calendar for the stored time.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.api.request.PunchCalendarInfoResponse
import com.renrorel.coterie.model.Permissions

import io.reactivex.functions.Consumer

class HandlePermissionConsumer(private val selectedTime: String?,
                               private val activity: PunchCalendarActivity,
                               private val response: PunchCalendarInfoResponse) : Consumer<GetPermissionByNameResponse> {
  override fun accept(data: GetPermissionByNameResponse) {
    handlePermission(data)
  }

  /**
   * The parameter shadows the constructor's response field, so only the permission reply is read
   * here.
   */
  fun handlePermission(response: GetPermissionByNameResponse) {
    activity.showMarkHint = response.hasAuthorized(Permissions.remark_and_highlight.name)
    activity.loadCalendar(selectedTime, true)
  }
}
