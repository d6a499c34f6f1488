/*
 * Binds a TopicActivity card with its title, an optional description and the participant count,
 * and hides both PunchCheckViews. The same TopicActivity is stored as the tag on four section
 * layouts and on the root view. Each of these views is then passed to b.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.TopicActivity
import com.renrorel.coterie.widget.punch.PunchCheckView
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_view_punch2topic)
class PunchTopicViewHolder(containerView: View) : c_2<TopicActivity>(containerView) {

    /**
     * Runs once per holder. The cast needs MarginLayoutParams on the container, and a 0 dp top
     * margin is 0 px at any density.
     */
    init {
        (containerView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                dpToPx(containerView.context, 0f)
    }

    @field:com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    /**
     * The description hides when it is null or blank. punch_user_count is formatted with
     * check_ins_count as its argument.
     */
    override fun a(data: TopicActivity, payloads: List<Any>) {
        (a(ViewIds.punch_title) as AppCompatTextView).text = data.title
        (a(ViewIds.punch_desc) as AppCompatTextView).text = data.desc
        (a(ViewIds.punch_desc) as AppCompatTextView).setVisible(!data.desc.isNullOrBlank())
        (a(ViewIds.punch_user_count) as AppCompatTextView).text =
                String.format(stringOf(a().context, R.string.punch_user_count), data.check_ins_count)

        (a(ViewIds.punchLayout) as PunchCheckView).setVisible(false)
        (a(ViewIds.floatPunchLayout) as PunchCheckView).setVisible(false)

        (a(ViewIds.punch_calendar_layout) as LinearLayout).tag = data
        (a(ViewIds.punch_setting_layout) as LinearLayout).tag = data
        (a(ViewIds.punch_topic_layout) as LinearLayout).tag = data
        (a(ViewIds.punch_rank_layout) as LinearLayout).tag = data
        // Tags are reset on every bind, so a recycled view never carries the previous topic.
        a().tag = data

        b((a(ViewIds.punch_calendar_layout) as LinearLayout))
        b((a(ViewIds.punch_setting_layout) as LinearLayout))
        b((a(ViewIds.punch_topic_layout) as LinearLayout))
        b((a(ViewIds.punch_rank_layout) as LinearLayout))

        b(a())
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * A lookup that finds nothing caches null. The next call treats that null as a miss and
     * searches again.
     */
    override fun a(id: Int): View? {
        if(viewCache == null) viewCache = HashMap()
        val view =  viewCache!![id]
        return if (view == null) {
            val view2 = a()?.findViewById<View>(id)
            viewCache!![id] = view2
            view2
        } else view
    }

}
