package com.renrorel.coterie.ui.editor.main

import android.content.Context
import com.renrorel.coterie.model.LinkData

/** A video page pasted as a link: shown as a card, sent with data-type="video". */
class KoalaHtmlVideoView(context: Context, linkData: LinkData) : KoalaLinkView(context, linkData) {
    val url: String? get() = linkData.url
    val title: String? get() = linkData.title
    val cover: String? get() = linkData.cover

    override fun html(): String =
        "<linkcard href=\"${esc(url)}\" data-type=\"video\" data-title=\"${esc(title)}\" data-image=\"${esc(cover)}\"></linkcard>"
}
