/*
 * Binds a VIP membership card. The button and deadline texts are chosen from the member's VIP flag
 * and the vip status, and the colours come from the vip's cover colour data. The background image
 * is loaded through Glide, either plain or blurred with an overlay image. Colours are applied only
 * when colour data exists, so otherwise a reused card keeps the colours from its previous binding.
 */
package com.renrorel.coterie.widget.card

import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.VipDetail
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawable
import com.renrorel.coterie.extension.parseColor
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.utils.BlurTransformation
import com.renrorel.coterie.widget.GradientColorTextView
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_noble_member)
class VipMemberViewHolder(containerView: View) : c_2<VipDetail>(containerView) {
    private val context = containerView.context
    /**
     * Four text cases: isVip with status 1 shows renew and the deadline; isVip with status 0 shows
     * the stop-renew text and the deadline; not isVip with status 1 shows open-now and not-opened;
     * anything else, including a null vip, shows the stop text and not-opened.
     */
    override fun a(data: VipDetail, payloads: List<Any>) {
        val vip = data.vip
        if (data.member.isVip && vip != null && vip.vipStatus == 1) {
            a().findViewById<AppCompatTextView>(ViewIds.buy).setText(getString(R.string.renew))
            a().findViewById<AppCompatTextView>(ViewIds.deadline).run {
                // The member's vipExpired goes through formatDate and is inserted into the
                // time_deadline template.
                val deadline = String.format(getString(R.string.time_deadline), formatDate(data.member.vipExpired))
                setText(deadline)
            }
        } else if (data.member.isVip && vip != null && vip.vipStatus == 0) {
            a().findViewById<AppCompatTextView>(ViewIds.buy).run {
                setText(getString(R.string.vip_stop_renew))
            }
            a().findViewById<AppCompatTextView>(ViewIds.deadline).run {
                val deadline = String.format(getString(R.string.time_deadline), formatDate(data.member.vipExpired))
                setText(deadline)
            }
        } else if (!data.member.isVip && vip != null && vip.vipStatus == 1) {
            a().findViewById<AppCompatTextView>(ViewIds.buy).run {
                setText(getString(R.string.open_now))
            }
            a().findViewById<AppCompatTextView>(ViewIds.deadline).run {
                setText(getString(R.string.vip_not_dredge))
            }
        } else {
            a().findViewById<AppCompatTextView>(ViewIds.buy).run {
                setText(getString(R.string.vip_stop_dredge))
            }
            a().findViewById<AppCompatTextView>(ViewIds.deadline).run {
                setText(getString(R.string.vip_not_dredge))
            }
        }

        a().findViewById<GradientColorTextView>(ViewIds.member).run {
            // With a null vip the member title is set to null text.
            setText(vip?.vipName)
        }


        // Every colour value passes through parseColor, and none of these four views is recoloured
        // when the colour data is null.
        vip?.vipCoverColorVo?.let {
            a().findViewById<AppCompatTextView>(ViewIds.buy).run {
                setTextColor(parseColor(it.vipButtonTextColor))
            }

            // The button background is a left-to-right gradient from the begin colour to the end
            // colour, built with dp(60f) as its first argument.
            val colors = intArrayOf(parseColor(it.vipButtonBeginColor), parseColor(it.vipButtonEndColor))
            a().findViewById<AppCompatTextView>(ViewIds.buy).run {
                background = context.gradientDrawable(dp(60f), colors, GradientDrawable.Orientation.LEFT_RIGHT)
            }

            a().findViewById<GradientColorTextView>(ViewIds.member).run {
                setGradientColors(parseColor(it.vipMemberBeginColor), parseColor(it.vipMemberEndColor))
            }
            a().findViewById<AppCompatTextView>(ViewIds.deadline).run {
                setTextColor(parseColor(it.vipTimeColor))
            }
        }

        // A cover flag of 1 loads the cover with centre crop and the same final transform as the
        // other branch, but without blur, and hides the overlay.
        if (vip?.vipCoverDefault == 1) {
            GlideLoader.with(context).load(vip.vipCover).placeholder(R.drawable.setting_member_bg).error(R.drawable.setting_member_bg)
                    .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.g(4f, 4f, 0f, 0f))
                    .into(a().findViewById<AppCompatImageView>(ViewIds.memberBG))

            // Hiding the overlay here keeps an overlay from an earlier custom-cover binding from
            // showing over a default cover.
            a().findViewById<AppCompatImageView>(ViewIds.memberBGCover).setVisible(false)
        } else {
            // custom covers are shown blurred with an overlay on top
            GlideLoader.with(context).load(vip?.vipCover ?: "").placeholder(R.drawable.setting_member_bg).error(R.drawable.setting_member_bg)
                    .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), BlurTransformation(20), com.werb.a.g(4f, 4f, 0f, 0f))
                    .into(a().findViewById<AppCompatImageView>(ViewIds.memberBG))

            GlideLoader.with(context).load(R.drawable.setting_member_bg_cover)
                    .transform(com.werb.a.g(4f, 4f, 0f, 0f))
                    .into(a().findViewById<AppCompatImageView>(ViewIds.memberBGCover))

            // Shown explicitly because a reused view may have had the overlay hidden by a
            // default-cover binding.
            a().findViewById<AppCompatImageView>(ViewIds.memberBGCover).setVisible(true)
        }


        b(a())
    }

}
