package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep
import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** A member's rating of a course. */
@Keep
class MemberRatingResponse : Serializable {
    var memberRatingsId: String = ""
    var score: Int = 0
    var comment: String? = null
    var memberInfo: UserInfo = UserInfo()
    /** Seconds since the epoch. */
    var createTime: Long = 0
}
