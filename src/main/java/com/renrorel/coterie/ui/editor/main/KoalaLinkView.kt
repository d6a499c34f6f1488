/*
 * A link card block whose label shows the link's title, or its address when it has no title.
 * html() writes a linkcard element from the url, title and cover. bindLinkData replaces the link,
 * and hasLinkData is false for a null or empty url.
 */
package com.renrorel.coterie.ui.editor.main

import android.content.Context
import com.renrorel.coterie.model.LinkData

/** A link card block. */
open class KoalaLinkView(context: Context, linkData: LinkData) : KoalaView(context) {
    var linkData: LinkData = linkData
        private set
    var selectionLinkData: LinkData? = null
    var selectionStart: Int = -1
    var selectionEnd: Int = -1

    init {
        bindLinkData(linkData)
    }

    fun hasLinkData(): Boolean = !linkData.url.isNullOrEmpty()

    fun bindLinkData(data: LinkData) {
        linkData = data
        label.text = data.title ?: data.url
    }

    override fun html(): String =
        "<linkcard href=\"${esc(linkData.url)}\" data-title=\"${esc(linkData.title)}\" data-image=\"${esc(linkData.cover)}\"></linkcard>"
}
