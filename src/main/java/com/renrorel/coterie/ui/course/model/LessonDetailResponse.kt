package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep

/** A lesson with its content. */
@Keep
class LessonDetailResponse {
    var id: String = ""
    var lessonTitle: String? = null
    var videoId: String? = null
}
