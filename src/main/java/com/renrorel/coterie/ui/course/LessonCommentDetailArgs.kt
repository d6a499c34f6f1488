/*
 * Carries a lesson comment's ids and whether replying is allowed through a Bundle, with the same
 * keys on both sides.
 */
package com.renrorel.coterie.ui.course

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of a lesson comment's replies (nav_lesson_comment_detail, LessonCommentDetailFragment). */
data class LessonCommentDetailArgs(val identifier: String, val lessonId: String, val canComment: Boolean,
                                   val commentId: String) : NavArgs {

    fun toBundle() = Bundle().apply {
        putString("identifier", identifier)
        putString("lessonId", lessonId)
        putBoolean("canComment", canComment)
        putString("commentId", commentId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = LessonCommentDetailArgs(bundle.required("identifier"),
            bundle.required("lessonId"), bundle.getBoolean("canComment"), bundle.required("commentId"))
    }
}

typealias LessonCommentDetailFragmentArgs = LessonCommentDetailArgs
