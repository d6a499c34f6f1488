package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep
import java.io.Serializable

/** One lesson of a course. */
@Keep
class Lesson : Serializable {
    var lessonId: String = ""
    var lessonTitle: String? = null
    var videoId: String? = null
    var duration: Int = 0
    var playCount: Int = 0
    /** 1 when the lesson can be watched without buying the course. */
    var auditionStatus: Int = 0
    // Set by the screens: its index, the course's bought state, the member's last study, the one shown.
    var position: Int = 0
    var isBuy: Boolean = false
    var nativeLastStudyed: LastStudyed? = null
    var isSelected: Boolean = false
}

fun Lesson.isTryStudy(): Boolean = auditionStatus == 1

fun isTrialAvailable(lesson: Lesson): Boolean = lesson.isTryStudy()

fun isLastStudied(lesson: Lesson): Boolean = lesson.nativeLastStudyed != null
