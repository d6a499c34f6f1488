/*
 * Binds the setting guide placeholder card by setting its image background, then passing both the
 * root view and the close icon to b.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_setting_guide)
class SettingGuideViewHolder(containerView: View) : c_2<PlaceholderHolder>(containerView) {

    override fun a(data: PlaceholderHolder, payloads: List<Any>) {
        containerView.findViewById<RelativeLayout>(R.id.image).background =
            containerView.context.drawableOf(R.drawable.svg_setting_guide_icon_bg)

        b(containerView)
        b(containerView.findViewById<AppCompatImageView>(R.id.setting_guide_close))
    }
}
