/*
 * Binds an EmptyText item by parsing its text with Html.fromHtml, so HTML tags in it render as
 * styled text in the emoji-capable emptyText view.
 */
package com.renrorel.coterie.widget.card

import android.text.Html
import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.EmptyText
import com.werb.library.c_2

class EmptyTextViewHolder(containerView: View) : c_2<EmptyText>(containerView) {
    override fun a(data: EmptyText, payloads: List<Any>) {
        (a(ViewIds.id.emptyText) as EmojiAppCompatTextView).text = Html.fromHtml(data.text)
    }
}
