/*
 * Opens a course, or one lesson of it, once coterie detail has loaded, though the detail itself is
 * not read. A null or empty lessonId opens the course detail. Otherwise the lesson detail inside
 * that course opens.
 */
package com.renrorel.coterie.ui.im.holder

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.im.presentation.model.CourseMessage
import com.renrorel.coterie.ui.base.AppBaseActivity

internal class CourseOpener(
    private val act: AppCompatActivity?,
    private val identifier: String,
    private val course: CourseMessage
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        openCourse(coterieDetail)
    }

    fun openCourse(coterieDetail: CoterieDetailResponse) {
        if (course.lessonId.isNullOrEmpty()) {
            // act must be an AppBaseActivity. The cast throws for any other type, and for null.
            CourseNavigator.navigateToCourseDetail(act as AppBaseActivity, identifier, course.courseId)
        } else {
            CourseNavigator.navigateToLessonDetail(act as AppBaseActivity, identifier, course.courseId, course.lessonId)
        }
    }
}
