package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep

/** The play auth for a lesson's video (the player takes it with the video id). */
@Keep
class LessonVideoResponse {
    var playAuth: String? = null
}
