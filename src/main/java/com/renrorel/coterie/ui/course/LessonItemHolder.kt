/*
 * Binds one Lesson into a list row. A selected lesson gets the coterie's theme colour on its icon
 * background, title and stroked outline, while an unselected lesson gets fixed grey colours. The
 * identifier is injected under the key "identifier" and is used to look up the coterie in
 * CoterieStore.
 */
package com.renrorel.coterie.ui.course

import android.content.Context
import android.view.View

import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.roundedDrawable as roundedBackground
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.roundedDrawable as strokedBackground
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.ui.course.model.Lesson
import com.werb.library.c_2

import kotlinx.android.synthetic.main.layout_lesson_list_item.*

@com.werb.library.link.LayoutID(R.layout.layout_lesson_list_item)
class LessonItemHolder(override val containerView: View): c_2<Lesson>(containerView) {
    private val context: Context = containerView.context

    @com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    override fun a(data: Lesson, payloads: List<Any>) {
        val radius = floatArrayOf(
            4f.dp().toFloat(),
            4f.dp().toFloat(),
            0f,
            0f,
            4f.dp().toFloat(),
            4f.dp().toFloat(),
            0f,
            0f
        )
        if(data.isSelected) {
            icon.setTextColor(R.color.color_FFFFFF.color())
            // If the coterie is not in the store or has no theme colour, the selected row still
            // gets white icon text. Its backgrounds and title colour are then left as the row's
            // previous binding set them.
            CoterieStore.getCoterie(identifier)?.space?.theme_color?.let {
                icon.background = context.roundedBackground(radius, it.color())
                title.setTextColor(it.color())
                containerView.background =
                    context.strokedBackground(4f.dp(), 1.5f.dpToPx(), it.color())
            }
        } else {
            icon.setTextColor(R.color.color_757575.color())
            icon.background = context.roundedBackground(radius, R.color.color_EDEDED.color())
            title.setTextColor(R.color.colorTitleTextLevel2.color())
            containerView.background =
                context.roundedBackground(4f.dp(), R.color.colorWindowGreyBg.color())
        }

        icon.text = R.string.video.string()
        title.text = data.lessonTitle
        // The try-watch marker shows only for a lesson whose auditionStatus is 1 and that has not
        // been bought.
        tryWatch.setVisible(data.auditionStatus == 1 && !data.isBuy)
        b(containerView)
    }
}
