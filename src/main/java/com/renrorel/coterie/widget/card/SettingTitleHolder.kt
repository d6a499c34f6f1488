/*
 * Binds a SettingTitleData onto a settings title row, always setting text, size, color and
 * typeface and touching background, padding and width only when their optional fields are set.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.setVisible as show
import com.werb.library.c_2
import com.werb.library.link.LayoutID

/**
 * 设置页面title
 */
@LayoutID(R.layout.layout_coterie_setting_title)
class SettingTitleHolder(containerView: View) : c_2<SettingTitleData>(containerView) {

    override fun a(data: SettingTitleData, payloads: List<Any>) {
        a().isEnabled = data.enable
        a().findViewById<EmojiAppCompatTextView>(ViewIds.Id.titleText).text = data.title
        a().findViewById<EmojiAppCompatTextView>(ViewIds.Id.titleText).textSize = data.size
        a().findViewById<EmojiAppCompatTextView>(ViewIds.Id.titleText).setTextColor(data.color)
        a().findViewById<EmojiAppCompatTextView>(ViewIds.Id.titleText).typeface = data.typeface
        // Left padding comes from marginLeft; top, right and bottom are reset to 0, so marginLeft
        // 16 gives (16, 0, 0, 0).
        a().setPadding(data.marginLeft, 0, 0, 0)

        // A null field leaves what an earlier bind set; a color fills both the title and the root.
        data.backgroundColor?.let {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.Id.titleText).setBackgroundColor(it)
            a().setBackgroundColor(it)
        }

        data.background?.let {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.Id.titleText).background = it
        }

        data.padding?.let {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.Id.titleText).setPadding(it.left, it.top, it.right, it.bottom)
        }

        // Only true sets WRAP_CONTENT; false or null keep the current width.
        data.widthWrap?.let {wrap ->
            if (wrap) {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.Id.titleText).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }

        a().findViewById<AppCompatImageView>(ViewIds.Id.dot).show(data.dot)

        // b receives the root after all views are filled.
        b(a())
    }

}
