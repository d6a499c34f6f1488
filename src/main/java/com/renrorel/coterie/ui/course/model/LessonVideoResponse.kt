package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep

/** Where a lesson's video plays from. */
@Keep
class LessonVideoResponse {
    var playUrl: String? = null
}
