/*
 * Shows a coterie's admin, the avatar image and a shortened nickname, taken from CoterieStore by
 * the coterie id in the injected field.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.truncate as ellipsize
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.widget_view_admin)
class AdminViewHolder(containerView: View) : c_2<Int>(containerView) {
    /**
     * Marked with Inject under the key identifier; the method below reads it on every call and
     * never writes it.
     */
    @field:com.werb.library.inject.Inject("identifier")
    private val coterieId: String = ""

    /**
     * The position argument is ignored, so every call shows the same admin for the same coterie
     * id.
     */
    override fun a(position: Int, payloads: List<Any>) {
        val coterie = CoterieStore.getCoterie(coterieId)
        // Returns before touching any view when the coterie, its space or its admin is missing, so
        // the views keep whatever they showed before.
        val admin = coterie?.space?.admin ?: return
        // The URL gets a size suffix built from the avatar view itself, the default head image is
        // the placeholder, and the nickname is cut by ellipsize with a limit of 10.
        GlideLoader.with(a(ViewIds.Id.avatar) as AppCompatImageView)
                .load("${admin.avatar?.url}${CoterieTextUtils.buildOssSizeSuffix(a(ViewIds.Id.avatar) as AppCompatImageView)}")
                .transform(e())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(a(ViewIds.Id.avatar) as AppCompatImageView)
        (a(ViewIds.Id.name) as EmojiAppCompatTextView).text = admin.nickname.ellipsize(10)
    }
}
