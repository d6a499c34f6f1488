/*
 * Binds a text-and-avatar row: it sets the text, loads the avatar image through GlideLoader with
 * Glide RequestOptions, and lets isEnable drive both the row's enabled state and the right icon.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.request.RequestOptions as g
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.setVisible as show
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_text_and_avatar)
class TextAndAvatarHolder(containerView: View) : c_2<TextAndAvatar>(containerView) {

    override fun a(data: TextAndAvatar, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(ViewIds.Id.text).text = data.text

        // The same default head image shows while loading and on error, and the loaded image
        // passes through transform(e()) before display.
        GlideLoader.withApp(a().findViewById<AppCompatImageView>(ViewIds.Id.avatar))
                .load(data.avatar)
                .apply(g().error(R.drawable.svg_select_user_head_img_default_img)
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(e())
                )
                .into(a().findViewById<AppCompatImageView>(ViewIds.Id.avatar))

        // When disabled, the right icon is hidden via setVisible, and the row is handed to b
        // afterwards either way.
        a().isEnabled = data.isEnable
        a().findViewById<AppCompatImageView>(ViewIds.Id.right).show(data.isEnable)

        b(a())
    }

}
