package com.renrorel.coterie.ui.editor.main

/** Reads a link card's type and icon as the post's html writes them. */
object CardUtils {

    fun toCardType(type: String?): Int = when (type?.lowercase()) {
        "music" -> EditorView.TYPE_MUSIC
        "video" -> EditorView.TYPE_VIDEO
        "bili", "bilibili" -> EditorView.TYPE_BILI
        "related" -> EditorView.TYPE_RELATED_CARD
        "article" -> EditorView.TYPE_ARTICLE
        "page" -> EditorView.TYPE_PAGE
        else -> EditorView.TYPE_LINK
    }

    /** An icon given as an address is used as it is; an icon name has no address here. */
    fun toIconUrl(icon: String?): String = if (icon != null && icon.startsWith("http")) icon else ""
}
