/*
 * Error consumer for the permission request: whatever the throwable, even null, it loads the
 * calendar for the stored time with the flag true, so a failed check does not stop loading.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.api.request.PunchCalendarInfoResponse

import io.reactivex.functions.Consumer

class HandleErrorConsumer(private val selectedTime: String?,
                          private val activity: PunchCalendarActivity,
                          private val response: PunchCalendarInfoResponse) : Consumer<Throwable> {
  override fun accept(p1: Throwable?) {
    handleError(p1)
  }

  fun handleError(e: Throwable?) {
    activity.loadCalendar(selectedTime, true)
  }
}
