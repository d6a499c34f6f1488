package com.renrorel.coterie.ui.editor.main

/** One block of the rich editor (a paragraph or an attachment); html() is its part of the post. */
interface KBaseView {
    fun html(): String
}
