package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep
import com.renrorel.coterie.model.Att

/** Body of a new lesson comment or reply (v4/course addComment / replyComment). */
@Keep
class LessonCommentBody(
    val identifier: String,
    val lessonId: String,
    val comment: String,
    val parentComment: String? = null,
    val replyToUserId: String? = null
) {
    private var attachment: Att? = null

    fun setAttachment(att: Att) {
        attachment = att
    }
}
