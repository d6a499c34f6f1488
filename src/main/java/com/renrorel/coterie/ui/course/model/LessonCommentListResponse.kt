package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep
import com.renrorel.coterie.model.Meta

/** A page of lesson comments (or of a comment's replies). */
@Keep
class LessonCommentListResponse {
    var data: MutableList<LessonComment> = mutableListOf()
    var meta: Meta = Meta()
}
