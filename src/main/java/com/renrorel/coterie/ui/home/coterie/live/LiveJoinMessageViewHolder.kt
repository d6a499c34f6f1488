/*
 * Renders a live-chat row saying that a user joined. Binding happens in a(): it sets the bubble
 * width, background and text colour from havePPT and the user's VIP flag. It then builds spannable
 * text of placeholder tags followed by the formatted join line, swaps the tags for level and VIP
 * icon spans, and tints the last two characters. The icons come from LogUtils, through an
 * extended-info object copied from the UserInfo.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.extension.screenWidth
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.dpToPxFloat as dp2pxFloat
import com.renrorel.coterie.extension.roundedDrawable as roundRectDrawable
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.OffsetImageSpan as CenteredImageSpan
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.item_live_chat_join_message)
class LiveJoinMessageViewHolder(itemView: View) : c_2<UserInfo>(itemView) {

    /**
     * Filled through the Inject annotation under the key "havePPT". When true, the grey background
     * and bright teal are used; when false, the dark background and plain teal.
     */
    @com.werb.library.inject.Inject("havePPT")
    private var havePPT = false

    /**
     * Both backgrounds use a 12 dp corner radius and are built once per holder, then shared across
     * binds.
     */
    private val greyBackground = roundRectDrawable(itemView.context, dp2pxFloat(12f), colorRes(R.color.colorWindowGreyBg))
    private val darkBackground = roundRectDrawable(itemView.context, dp2pxFloat(12f), colorRes(R.color.color_000000_c0))

    private val contentColor = colorRes(R.color.colorContentText)
    private val whiteColor = colorRes(R.color.color_FFFFFF)
    private val tealColor = colorRes(R.color.color_00BCB8)
    private val brightTealColor = colorRes(R.color.color_00FFFA)

    companion object {
        private var levelTag = "#uvwLevel#"

        private var vipTag = "#uvwVip#"

        // Holds drawables for levels 1 to 50 in ascending order, so index i holds level i + 1.
        private val levelIcons: Array<Int> = arrayOf(
                R.drawable.icon_level_1,
                R.drawable.icon_level_2,
                R.drawable.icon_level_3,
                R.drawable.icon_level_4,
                R.drawable.icon_level_5,
                R.drawable.icon_level_6,
                R.drawable.icon_level_7,
                R.drawable.icon_level_8,
                R.drawable.icon_level_9,
                R.drawable.icon_level_10,
                R.drawable.icon_level_11,
                R.drawable.icon_level_12,
                R.drawable.icon_level_13,
                R.drawable.icon_level_14,
                R.drawable.icon_level_15,
                R.drawable.icon_level_16,
                R.drawable.icon_level_17,
                R.drawable.icon_level_18,
                R.drawable.icon_level_19,
                R.drawable.icon_level_20,
                R.drawable.icon_level_21,
                R.drawable.icon_level_22,
                R.drawable.icon_level_23,
                R.drawable.icon_level_24,
                R.drawable.icon_level_25,
                R.drawable.icon_level_26,
                R.drawable.icon_level_27,
                R.drawable.icon_level_28,
                R.drawable.icon_level_29,
                R.drawable.icon_level_30,
                R.drawable.icon_level_31,
                R.drawable.icon_level_32,
                R.drawable.icon_level_33,
                R.drawable.icon_level_34,
                R.drawable.icon_level_35,
                R.drawable.icon_level_36,
                R.drawable.icon_level_37,
                R.drawable.icon_level_38,
                R.drawable.icon_level_39,
                R.drawable.icon_level_40,
                R.drawable.icon_level_41,
                R.drawable.icon_level_42,
                R.drawable.icon_level_43,
                R.drawable.icon_level_44,
                R.drawable.icon_level_45,
                R.drawable.icon_level_46,
                R.drawable.icon_level_47,
                R.drawable.icon_level_48,
                R.drawable.icon_level_49,
                R.drawable.icon_level_50
        )
    }

    override fun a(data: UserInfo, payloads: List<Any>) {
        // Reserves 80 + 20 + 23 = 123 dp of the screen width. On a 360 dp wide screen, the bubble
        // can grow to at most 237 dp.
        itemView.findViewById<AppCompatTextView>(ViewIds.Id.messageContent).maxWidth = screenWidth(itemView.findViewById<AppCompatTextView>(ViewIds.Id.messageContent).context) - dp2px(80f) - dp2px(20f) - dp2px(23f)

        // VIP users get colorAccent in both modes. Only the background and the non-VIP text colour
        // depend on havePPT.
        if (havePPT) {
            itemView.findViewById<AppCompatTextView>(ViewIds.Id.messageContent).background = greyBackground
            if (data.is_vip) {
                itemView.findViewById<AppCompatTextView>(ViewIds.Id.messageContent).setTextColor(colorRes(R.color.colorAccent))
            } else {
                itemView.findViewById<AppCompatTextView>(ViewIds.Id.messageContent).setTextColor(contentColor)
            }
        } else {
            itemView.findViewById<AppCompatTextView>(ViewIds.Id.messageContent).background = darkBackground
            if (data.is_vip) {
                itemView.findViewById<AppCompatTextView>(ViewIds.Id.messageContent).setTextColor(colorRes(R.color.colorAccent))
            } else {
                itemView.findViewById<AppCompatTextView>(ViewIds.Id.messageContent).setTextColor(whiteColor)
            }
        }

        val builder = SpannableStringBuilder()
        // Copies the user's fields into the extended-info type so that the same LogUtils drawable
        // lookups can be reused.
        val info = TencentImUvwExtendedFieldInfoUserInfo(data.role, data.is_vip, data.nickname, data.id, data.level)

        var levelIcon = LogUtils.getLevelDrawable(info, itemView.context)
        // The VIP drawable is only looked up for VIP users. A non-VIP never gets a VIP tag or
        // span.
        val vipIcon = if (info.isVip) {
            LogUtils.getVipDrawable(info, itemView.context)
        } else {
            null
        }
        // A tag is only appended when its icon exists, so the span offsets below stay in step with
        // the text.
        if (levelIcon != null) {
            builder.append(levelTag)
        }
        if (vipIcon != null) {
            builder.append(vipTag)
        }
        // The tags must come before the nickname text. The level span assumes its tag starts at 0,
        // and indexOf finds the VIP tag before any copy of it inside a nickname.
        builder.append(formatNickname(data.nickname.orEmpty()))
        levelIcon?.apply {
            // The level tag always sits at offset 0. Its 10 characters ("#uvwLevel#") are replaced
            // visually by the icon.
            builder.setSpan(CenteredImageSpan(this, 17), 0, levelTag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        vipIcon?.apply {
            // The VIP tag starts at 10 when a level tag comes before it, and at 0 otherwise. Its
            // span covers the tag's 8 characters.
            builder.setSpan(CenteredImageSpan(this, 17), builder.indexOf(vipTag), builder.indexOf(vipTag) + vipTag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Only the final two characters of the formatted join text are tinted. With
        // EXCLUSIVE_INCLUSIVE, anything appended later would extend the tinted range.
        builder.setSpan(ForegroundColorSpan(if (havePPT) brightTealColor else tealColor), builder.length - 2, builder.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        itemView.findViewById<AppCompatTextView>(ViewIds.Id.messageContent).text = builder
    }

    /**
     * Names longer than five characters are cut to five plus "...", so "abcdefg" becomes
     * "abcde...". The result is then placed into the live_user_join_in format string.
     */
    private fun formatNickname(str: String): String {
        if (str.length > 5) {
            return String.format(
                    stringRes(R.string.live_user_join_in),
                    str.substring(0, 5) + "..."
            )
        }
        return String.format(stringRes(R.string.live_user_join_in), str)
    }
}
