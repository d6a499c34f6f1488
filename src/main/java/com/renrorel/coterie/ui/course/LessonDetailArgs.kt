package com.renrorel.coterie.ui.course

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the lesson screen (nav_lesson_detail, CourseLessonFragment). */
data class LessonDetailArgs(val identifier: String, val courseId: String, val lessonId: String) : NavArgs {

    fun toBundle() = Bundle().apply {
        putString("identifier", identifier)
        putString("courseId", courseId)
        putString("lessonId", lessonId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = LessonDetailArgs(bundle.required("identifier"),
            bundle.required("courseId"), bundle.required("lessonId"))
    }
}

typealias CourseLessonFragmentArgs = LessonDetailArgs

/** A string argument that has no default: missing or null throws, as the generated args do. */
internal fun Bundle.required(key: String): String = getString(key)
    ?: throw IllegalArgumentException("Required argument \"$key\" is missing or null")
