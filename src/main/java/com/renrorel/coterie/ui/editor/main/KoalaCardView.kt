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

    override fun html(): String {
        val card = data ?: return ""
        val kind = when (CardUtils.toCardType(card.type)) {
            CardUtils.TYPE_MUSIC -> "music-card"
            CardUtils.TYPE_VIDEO -> "video-card"
            else -> "link-card"
        }
        val icon = CardUtils.toIconUrl(card.icon).let { if (it.isEmpty()) "" else "<img src=\"${esc(it)}\"/>" }
        return "<a href=\"${esc(card.url)}\"><div class=\"msp-card $kind\" src=\"${esc(card.url)}\">" +
            "<div class=\"card-main\"><div class=\"card-title\">${esc(card.title)}</div><div class=\"card-intro\">${esc(card.intro)}</div>" +
            "<div class=\"card-extra-info\">$icon<span>${esc(card.source)}</span></div></div>" +
            "<div class=\"card-thumbnail\"><img src=\"${esc(card.thumbnail)}\"></div></div></a>"
    }
}
