package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep
import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** A comment on a lesson, or a reply to one. */
@Keep
class LessonComment : Serializable {
    var id: String = ""
    var commentStr: String? = null
    var user: UserInfo? = null
}
