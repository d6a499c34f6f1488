package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep
import com.renrorel.coterie.model.Att

/** A lesson with its content. */
@Keep
class LessonDetailResponse {
    var lessonId: String = ""
    var lessonTitle: String? = null
    var videoId: String? = null
    var coverUrl: String? = null
    var thumbUrl: String? = null
    var content: String? = null
    var attachments: Att? = null
    var commentCount: Int = 0
    var auditionStatus: Int = 0
    /** 1 while the lesson, and its course, are published. */
    var status: Int = 0
    var courseStatus: Int = 0
}
