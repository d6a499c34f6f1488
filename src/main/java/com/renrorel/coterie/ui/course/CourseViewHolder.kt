/*
 * Binds a course row: the cover through Glide with a placeholder, the title, the learner count in
 * a format string and the price. The course is stored as the row's tag so the list's click
 * listener can read it back.
 */
package com.renrorel.coterie.ui.course

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.werb.library.c_2

/** A course in a space's course list; a click gives the listener the course as the view's tag. */
@com.werb.library.link.LayoutID(R.layout.item_course)
class CourseViewHolder(containerView: View) : c_2<CourseDetailResponse>(containerView) {

    override fun a(data: CourseDetailResponse, payloads: List<Any>) {
        val context = containerView.context
        val cover = containerView.findViewById<AppCompatImageView>(R.id.ivCourseImage)
        Glide.with(cover).load(data.courseCoverUrl).placeholder(R.drawable.feed_image_placeholder).into(cover)
        containerView.findViewById<AppCompatTextView>(R.id.tvCourseTitle).text = data.courseTitle
        containerView.findViewById<AppCompatTextView>(R.id.tvStudyCount).text =
            String.format(context.stringOf(R.string.course_study_people_count), data.courseMember)
        containerView.findViewById<AppCompatTextView>(R.id.tvPrice).text =
            if (data.chargeMode == 0) context.stringOf(R.string.buy_course_with_price_free) else "¥${data.priceRmb ?: ""}"
        // MyCourseFragment reads this tag to find which course was tapped.
        containerView.tag = data
        b(containerView)
    }
}
