package com.renrorel.coterie.ui.editor.main

/** The kinds of link card a [KoalaCardView] shows; [CardUtils.toCardType] reads a card's type into one. */
object EditorView {
    const val TYPE_LINK = 0
    const val TYPE_MUSIC = 1
    const val TYPE_VIDEO = 2
    const val TYPE_BILI = 3
    const val TYPE_RELATED_CARD = 4
    const val TYPE_ARTICLE = 5
    const val TYPE_PAGE = 6
}
