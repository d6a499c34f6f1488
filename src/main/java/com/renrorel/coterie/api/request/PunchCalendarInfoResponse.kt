package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo

/** A member's check-in summary: [punchCount] check-ins over [days] days. */
@Keep
class PunchCalendarInfoResponse : BaseResponse() {
    var userInfo: UserInfo = UserInfo()
    var punchCount: Int = 0
    var days: Int = 0
    /** Set by the list for its last row. */
    var isLastItem: Boolean = false
    /** Whether the notes show the hint of the mark-and-highlight feature. */
    var showMarkHint: Boolean = false
}
