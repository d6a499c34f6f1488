package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** A comment on a lesson, or a reply to one; children are its first replies. */
@Keep
class LessonComment : Serializable {
    var commentId: String = ""
    var commentStr: String? = null
    var memberInfo: UserInfo = UserInfo()
    var replyInfo: UserInfo? = null
    /** Seconds since the epoch. */
    var createTime: Long = 0
    var attachment: Att? = null
    val children: MutableList<LessonComment>? = null
    var replyCount: Int = 0
}
