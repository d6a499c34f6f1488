package com.renrorel.coterie.ui.editor.main

/** The kinds of link card a [KoalaCardView] shows, read from a card's type; its icon's address. */
object CardUtils {
    const val TYPE_LINK = 0
    const val TYPE_MUSIC = 1
    const val TYPE_VIDEO = 2
    const val TYPE_BILI = 3
    const val TYPE_RELATED_CARD = 4
    const val TYPE_ARTICLE = 5
    const val TYPE_PAGE = 6

    fun toCardType(type: String?): Int = when (type?.lowercase()) {
        "music" -> TYPE_MUSIC
        "video" -> TYPE_VIDEO
        "bili", "bilibili" -> TYPE_BILI
        "related" -> TYPE_RELATED_CARD
        "article" -> TYPE_ARTICLE
        "page" -> TYPE_PAGE
        else -> TYPE_LINK
    }

    /** An icon given as an address is used as it is; an icon name has no address here. */
    fun toIconUrl(icon: String?): String = if (icon != null && icon.startsWith("http")) icon else ""
}
