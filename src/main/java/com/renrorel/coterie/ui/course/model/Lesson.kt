package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep
import java.io.Serializable

/** One lesson of a course. */
@Keep
class Lesson : Serializable {
    var id: String = ""
    var lessonTitle: String? = null
    var videoId: String? = null
    var duration: Int = 0
}
