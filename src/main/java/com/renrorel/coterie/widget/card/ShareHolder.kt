/*
 * Tints a share button with one color per bind: the icon, the label text and the background's
 * stroke all take the given color Int.
 */
package com.renrorel.coterie.widget.card

import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.drawableOrNull
import com.werb.library.c_2
import com.werb.library.link.LayoutID

/**
 * 发帖按钮
 */
@LayoutID(R.layout.layout_view_share)
class ShareHolder(containerView: View) : c_2<Int>(containerView) {

    /**
     * mutate gives this holder its own drawable state, so tinting here does not recolor other uses
     * of the same resource.
     */
    private val shareIcon = MyApp.instance.drawableOf(R.drawable.svg_share).mutate()
    /**
     * The cast throws unless the resource is a GradientDrawable, which setStroke needs.
     */
    private val postBackground = (MyApp.instance.drawableOrNull(R.drawable.widget_space_post_bg) as GradientDrawable).mutate() as GradientDrawable

    override fun a(color: Int, payloads: List<Any>) {
        shareIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        a().findViewById<AppCompatImageView>(ViewIds.Id.post_icon).background = shareIcon
        a().findViewById<AppCompatTextView>(ViewIds.Id.shareText).setTextColor(color)
        // The stroke is 1.5dp wide, converted to pixels, and redrawn with each new color.
        postBackground.setStroke(MyApp.instance.dp2px(1.5f), color)
        a().findViewById<RelativeLayout>(ViewIds.Id.post_bg).background = postBackground
    }

}
