/*
 * Fills one ranking row from a RankItem. It loads the member's avatar, shades the row by its
 * position and shows a medal image or a plain number for the rank. It also shows a role badge, a
 * length-limited name, a per-period count and the score with its number in bold. The injected
 * identifier is passed on to the name styling. The rank and badge branches each set the visibility
 * of both views involved, so a reused row never keeps a stale medal or badge.
 */
package com.renrorel.coterie.widget.card

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getResColor
import com.renrorel.coterie.extension.drawableOf as getResDrawable
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.extension.truncate as limitLength
import com.renrorel.coterie.extension.setVipName
import com.renrorel.coterie.model.RankItem
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import kotlinx.android.synthetic.main.rank_item.*

@com.werb.library.link.LayoutID(R.layout.rank_item)
class RankItemViewHolder(containerView: View) : c_2<RankItem>(containerView) {

    private val context = containerView.context

    // Filled by injection under the key "identifier"; until then it is empty, and it is only read
    // when passed to setVipName.
    @field:com.werb.library.inject.Inject("identifier")
    private var identifier = ""

    override fun a(data: RankItem, payloads: List<Any>) {
        data.item.member?.avatar?.url?.let {
            GlideLoader.with(item_avatar).load(it)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(e())
                .into(item_avatar)
        }

        // Rows alternate colours by index: index 0 gets level 2 and index 3 gets level 1.
        if (data.index % 2 == 0) {
            containerView.setBackgroundColor(getResColor(R.color.colorCardBgLevel2))
        } else {
            containerView.setBackgroundColor(getResColor(R.color.colorCardBgLevel1))
        }

        // Only ranks 1 to 3 show a medal image; any other value, including 0 or a negative number,
        // shows the number as text instead.
        when (data.item.rankNum) {
            1 -> {
                item_rank_num.visibility = View.VISIBLE
                item_rank_num_text.visibility = View.GONE
                item_rank_num.setImageResource(R.drawable.rank1)
            }
            2 -> {
                item_rank_num.visibility = View.VISIBLE
                item_rank_num_text.visibility = View.GONE
                item_rank_num.setImageResource(R.drawable.rank2)
            }
            3 -> {
                item_rank_num.visibility = View.VISIBLE
                item_rank_num_text.visibility = View.GONE
                item_rank_num.setImageResource(R.drawable.rank3)
            }
            else -> {
                item_rank_num_text.visibility = View.VISIBLE
                item_rank_num.visibility = View.GONE
                item_rank_num_text.text = data.item.rankNum.toString()
            }
        }


        // Only admin and co_admin show a badge; any other role, a null role or a null member hides
        // it.
        data.item.member?.role?.let {
            when (it) {
                UserRole.admin -> {
                    badge.visibility = View.VISIBLE
                    badge.background = getResDrawable(context,R.drawable.svg_admin)
                }
                UserRole.co_admin -> {
                    badge.visibility = View.VISIBLE
                    badge.background = getResDrawable(context, R.drawable.svg_co_admin)
                }
                else -> badge.visibility = View.GONE
            }
        } ?: run { badge.visibility = View.GONE}

        // VIP nicknames are cut to 9 characters and others to 10, so a 12-character non-VIP
        // nickname is passed through limitLength with 10.
        data.item.member?.let {
            item_name.setVipName(
                    vip = it.is_vip,
                    content = limitLength(it.nickname, if (it.is_vip) 9 else 10),
                    identifier = identifier)
        }

        item_rank_num_text.text = data.item.rankNum.toString()

        // A type other than week, month or total leaves item_punch_num with the text it already
        // had.
        when (data.type) {
            "week" -> item_punch_num.text = String.format(getResString(context, R.string.week_count2), data.item.dakaCount)
            "month" -> item_punch_num.text = String.format(getResString(context, R.string.month_count2), data.item.dakaCount)
            "total" -> item_punch_num.text = String.format(getResString(context, R.string.total_count2), data.item.dakaCount)
        }

        val scoreString = String.format(getResString(context, R.string.item_score), data.item.score)
        var span = SpannableString(scoreString)
        // Bold covers everything but the last two characters of the formatted score, so in a
        // 5-character string indices 0 to 2 are bold and the trailing two stay regular.
        span.setSpan(StyleSpan(Typeface.BOLD), 0, span.length - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        item_score.text = span

        // With no member, the view's tag is cleared.
        containerView.tag = data.item.member

        b(containerView)
    }
}
