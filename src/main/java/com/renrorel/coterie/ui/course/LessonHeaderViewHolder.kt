/*
 * Fills the lesson page header from a CourseDetailResponse: the current lesson's title, the course
 * title and the total lesson count.
 */
package com.renrorel.coterie.ui.course

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.renrorel.coterie.extension.stringOf as getString
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_lesson_header)
class LessonHeaderViewHolder(containerView: View) : c_2<CourseDetailResponse>(containerView) {
    override fun a(): View = containerView

    override fun a(data: CourseDetailResponse, payloads: List<Any>) {
        // lessons must be non-null and currentLessonIndex must lie in 0 until lessons.size,
        // otherwise this throws a NullPointerException or an IndexOutOfBoundsException.
        containerView.findViewById<AppCompatTextView>(ViewIds.Id.lessonTitle).text = data.lessons!![data.currentLessonIndex].lessonTitle
        containerView.findViewById<AppCompatTextView>(ViewIds.Id.courseTitle).text = data.courseTitle
        // The count is the list size, e.g. 12 lessons formats total_lessons with 12.
        containerView.findViewById<AppCompatTextView>(ViewIds.Id.lessonCount).text = String.format(getString(R.string.total_lessons), data.lessons!!.size)
        b(containerView.findViewById<AppCompatTextView>(ViewIds.Id.detailText))
        b(containerView.findViewById<AppCompatImageView>(ViewIds.Id.detailArrow))
    }
}
