/*
 * Binds a rating row: the score and the number of raters fill two format strings, and the rate
 * button opens the course comment screen for the injected identifier and courseId.
 */
package com.renrorel.coterie.ui.course

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.course.model.CourseScoreResponse
import com.werb.library.c_2

/** The course's rating: its score and how many rated it; "rate" opens the rating screen. */
@com.werb.library.link.LayoutID(R.layout.item_course_detail_score)
class CourseScoreHolder(containerView: View) : c_2<CourseScoreResponse>(containerView) {

    /**
     * Empty until injected under these keys; an empty value is passed on as is to the comment
     * screen.
     */
    @field:com.werb.library.inject.Inject("identifier")
    var identifier: String = ""
    @field:com.werb.library.inject.Inject("courseId")
    var courseId: String = ""

    override fun a(data: CourseScoreResponse, payloads: List<Any>) {
        val context = containerView.context
        containerView.findViewById<AppCompatTextView>(R.id.tvScore).text =
            String.format(context.stringOf(R.string.course_score_point), data.score)
        containerView.findViewById<AppCompatTextView>(R.id.tvScoreCount).text =
            String.format(context.stringOf(R.string.appraise_count), data.headcount)
        containerView.findViewById<AppCompatTextView>(R.id.tvRate).setOnClickListener {
            // The view's context must be an AppBaseActivity, or this cast throws when the button
            // is tapped.
            CourseNavigator.navigateToCourseComment(context as AppBaseActivity, identifier, courseId)
        }
    }
}
