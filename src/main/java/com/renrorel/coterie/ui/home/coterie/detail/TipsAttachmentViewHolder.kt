/*
 * Binds a CommentReply into a text row with an optional image, which is shown only when the
 * reply's attachment has an image under the key "0".
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

/** What a tipper wrote with a tip: the text, and the first image when there is one. */
@LayoutID(R.layout.item_tip_text)
class TipsAttachmentViewHolder(containerView: View) : MoreViewHolder<CommentReply>(containerView) {

    override fun bindData(data: CommentReply, payloads: List<Any>) {
        containerView.findViewById<TextView>(R.id.tipText).text = data.content
        val image = containerView.findViewById<AppCompatImageView>(R.id.tipImage)
        val url = data.att?.images?.get("0")?.url
        // Visibility is set on every bind, so a reused row that showed an image hides it when the
        // new reply has none. A null attachment, a null image map and an empty url all count as
        // none.
        image.visibility = if (url.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (!url.isNullOrEmpty()) GlideLoader.with(image).load(url).into(image)
    }
}
