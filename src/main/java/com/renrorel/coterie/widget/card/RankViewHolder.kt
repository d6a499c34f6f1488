/*
 * Fills one ranking row from a UserInfo. It loads the avatar with a size suffix measured from the
 * avatar view. For ranks 1 to 3 it shows a medal image, and for any other rank a text whose font
 * size depends on its length. It then sets the role badge, level icon and nickname, and builds an
 * experience line with a bold number. The injected highlight string feeds both the nickname
 * styling and the keyword replacement in the experience template. Finally the root is tagged with
 * the model and handed to b.
 */
package com.renrorel.coterie.widget.card

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.extension.replaceIdentifier as replaceKeyword
import com.renrorel.coterie.extension.truncate as ellipsize
import com.renrorel.coterie.extension.setLevelIcon
import com.renrorel.coterie.extension.setVipName as setNicknameStyle
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import kotlinx.android.synthetic.main.rank_item.view.*

@com.werb.library.link.LayoutID(
        R.layout.rank_item
)
class RankViewHolder(
        containerView: View
) : c_2<UserInfo>(containerView) {

    // Filled in through the Inject annotation under the key "identifier"; it stays empty when
    // nothing is injected.
    @field:com.werb.library.inject.Inject("identifier")
    var highlight: String = ""

    // Read once from the container view at construction and reused on every bind.
    private val context = containerView.context

    override fun a(data: UserInfo, payloads: List<Any>) {

        // 图片
        GlideLoader.with(context).load(
                data.avatar.url + CoterieTextUtils.buildOssSizeSuffix(containerView.item_avatar)
        ).placeholder(R.drawable.svg_select_user_head_img_default_img).transform(
                e()
        ).into(containerView.item_avatar)

        // Set on every bind, so the row always uses the window background colour.
        containerView.setBackgroundColor(context.getColorCompat(R.color.colorWindowBg))

        // 排名，无经验值时显示 -
        val rankText = if (data.experiences.equals(0)) {
            "-"
        } else {
            // For example, index 7 with 250 experience gives "7", while 0 experience gives "-"
            // whatever the index.
            data.index.toString()
        }
        // The strings "1", "2" and "3" get medal images and hide the text view; every other value,
        // "-" included, shows the text view instead.
        when (rankText) {
            "1" -> {
                containerView.item_rank_num.visibility = View.VISIBLE
                containerView.item_rank_num_text.visibility = View.GONE
                containerView.item_rank_num.setImageResource(R.drawable.rank1)
            }
            "2" -> {
                containerView.item_rank_num.visibility = View.VISIBLE
                containerView.item_rank_num_text.visibility = View.GONE
                containerView.item_rank_num.setImageResource(R.drawable.rank2)
            }
            "3" -> {
                containerView.item_rank_num.visibility = View.VISIBLE
                containerView.item_rank_num_text.visibility = View.GONE
                containerView.item_rank_num.setImageResource(R.drawable.rank3)
            }
            else -> {
                containerView.item_rank_num_text.visibility = View.VISIBLE
                containerView.item_rank_num.visibility = View.GONE
                containerView.item_rank_num_text.text = "$rankText"
            }
        }
        // The length is read from the text view even in the medal branches, where that view is
        // hidden and keeps its text from an earlier bind.
        val length = containerView.item_rank_num_text.text.length
        when (length) {
            in 0..3 -> {
                containerView.item_rank_num_text.textSize = 18f
            }
            // For example, "-" or "87" gets 18f, "1024" gets 14f, and "12345" gets 12f.
            4 -> {
                containerView.item_rank_num_text.textSize = 14f
            }
            in 5..Int.MAX_VALUE -> {
                containerView.item_rank_num_text.textSize = 12f
            }
        }
        // 圈子身份
        when (data.role) {
            UserRole.admin -> {
                containerView.badge.apply {
                    visibility = View.VISIBLE
                    setBackgroundDrawable(this@RankViewHolder.context.getDrawableCompat(R.drawable.svg_admin))
                }

            }
            UserRole.co_admin -> {
                containerView.badge.apply {
                    visibility = View.VISIBLE
                    setBackgroundDrawable(this@RankViewHolder.context.getDrawableCompat(R.drawable.svg_co_admin))
                }
            }
            else -> {
                // Any role other than admin or co_admin gets no badge.
                containerView.badge.visibility = View.GONE
            }

        }
        containerView.levelIcon.apply {
            setLevelIcon(data)
        }
        containerView.item_name.apply {
            // The nickname is passed through truncate with 11 before styling, together with the
            // VIP flag and the highlight.
            setNicknameStyle(data.is_vip, ellipsize(data.nickname, 11), highlight)
        }
        // The punch count is always hidden in this row.
        containerView.item_punch_num.visibility = View.GONE

        // 经验值数字加粗
        val str = replaceKeyword(context.getStringCompat(R.string.item_exp), highlight)
        // The template, after keyword replacement, is formatted with the experience value.
        val spannableString = String.format(str, data.experiences)
        val strBuffer = SpannableString(spannableString)
        // The bold span runs from the start up to length minus 2, so the final two characters of
        // the formatted text stay in normal weight.
        strBuffer.setSpan(StyleSpan(Typeface.BOLD), 0, strBuffer.length - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        containerView.item_score.apply {
            text = strBuffer
        }


        // The root's tag is set to the model on each bind, replacing any earlier tag.
        containerView.tag = data
        b(containerView)
    }
}
