/*
 * Fills the header above a ranking list. It writes the total count for the selected period and
 * colours the rule link with the coterie's theme colour. The coterie is found in CoterieStore
 * through the injected identifier.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.model.RankText
import com.werb.library.c_2
import kotlinx.android.synthetic.main.rank_text.*

@com.werb.library.link.LayoutID(R.layout.rank_text)
class RankTextViewHolder (containerView: View): c_2<RankText>(containerView) {

    private val context = containerView.context

    @field:com.werb.library.inject.Inject("identifier")
    private var identifier = ""

    override fun a(data: RankText, payloads: List<Any>) {
        // An unrecognised type leaves punch_count_total unchanged.
        when (data.type) {
            "week" -> punch_count_total.text = String.format(getResString(context, R.string.week_count), data.count)
            "month" -> punch_count_total.text = String.format(getResString(context, R.string.month_count), data.count)
            "total" -> punch_count_total.text = String.format(getResString(context, R.string.total_count), data.count)
        }

        // If the coterie, its space, the theme colour or the converted colour is null, the link
        // keeps the colour set in its layout.
        CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()?.let {
            look_rank_rule.setTextColor(it)
        }

        b(look_rank_rule)
    }
}
