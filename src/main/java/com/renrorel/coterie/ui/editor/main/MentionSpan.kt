package com.renrorel.coterie.ui.editor.main

/** An @mention put into a paragraph: the user's id and the shown text ("name "). */
open class MentionSpan(val userId: String, val text: String)
