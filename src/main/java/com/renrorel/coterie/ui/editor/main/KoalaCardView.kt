package com.renrorel.coterie.ui.editor.main

import android.content.Context
import java.io.Serializable

/** What a link card shows: the page, its title and intro, the site's icon and name, a thumbnail. */
class CardData(
    var url: String? = null,
    var title: String? = null,
    var intro: String? = null,
    var icon: String? = null,
    var source: String? = null,
    var thumbnail: String? = null,
    var type: String? = null
) : Serializable

/** A link card block (a page, a song, a video); the post's html writes it as an msp-card anchor. */
class KoalaCardView(context: Context, var data: CardData?) : KoalaView(context) {
    init {
        label.text = data?.title ?: data?.url
    }

    override fun html(): String = "<a href=\"${esc(data?.url)}\">${esc(data?.title ?: data?.url)}</a>"
}
