/*
 * Binds one lesson into a list row: a numbered title, the play count, trial and last-studied
 * markers, and a tap that opens the lesson detail through CourseNavigator.
 */
package com.renrorel.coterie.ui.course

import android.view.View
import com.renrorel.coterie.CourseNavigator as Navigator
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.course.model.Lesson
import com.renrorel.coterie.ui.course.model.isLastStudied
import com.renrorel.coterie.ui.course.model.isTrialAvailable
import com.werb.library.c_2
import kotlinx.android.synthetic.main.item_course_detail_lesson.*

@com.werb.library.link.LayoutID(R.layout.item_course_detail_lesson)
class LessonViewHolder(containerView: View) : c_2<Lesson>(containerView) {

  // Both ids come from field injection under the keys "identifier" and "courseId". They are read
  // when the row is tapped, not when it is bound.
  @field:com.werb.library.inject.Inject("identifier")
  var identifier: String = ""
  @field:com.werb.library.inject.Inject("courseId")
  var courseId: String = ""

  override fun a(data: Lesson, payloads: List<Any>) {
    // Position is zero-based, so position 0 shows as "1、" followed by the title.
    tvLesson.text = "${data.position + 1}、${data.lessonTitle}"
    tvStudyTimes.text = String.format(stringOf(R.string.course_study_times), data.playCount)
    // The trial marker shows only for lessons that are not bought and that isTrialAvailable
    // accepts.
    tvTryStudy.setVisible(!data.isBuy && isTrialAvailable(data))
    tvLastStudy.setVisible(isLastStudied(data))

    containerView.setOnClickListener {
      val context = containerView.context as AppBaseActivity
      Navigator.navigateToLessonDetail(context, identifier, courseId, data.lessonId)
    }
  }
}
