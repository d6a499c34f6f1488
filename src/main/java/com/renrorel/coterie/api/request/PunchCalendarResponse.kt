package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.ui.base.BaseResponse

/** A month of a check-in's calendar, seen from today ([year], [month], [day]). */
@Keep
class PunchCalendarResponse : BaseResponse() {
    var year: Int = 0
    var month: Int = 0
    var day: Int = 0
    var endDate: String = ""
    /** 0 when the check-in runs without an end date. */
    var hasEndDate: Int = 0
    var space: SpaceActivity? = null
    var coterie: Coterie? = null
    var currentType: String? = null
    var rule: String? = null
    var remainingOpportunity: Int = 0
    var punchEnabled: Boolean = false
    var canPunch: Boolean = false
    var monthMode: String? = null
    /** The days (yyyy-MM-dd) of this month on which the member punched. */
    var records: List<String> = listOf()

    /** A late check-in can still be made for the day asked about. */
    val fillable: Boolean get() = canPunch && remainingOpportunity > 0

    /** What the late check-in button keeps for its flow: this answer. */
    val fillInfo: PunchCalendarResponse get() = this
}
