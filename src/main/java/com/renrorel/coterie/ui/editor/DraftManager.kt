package com.renrorel.coterie.ui.editor

/** The tags of the editor's html beyond plain paragraphs. */
object DraftManager {
    /** A mention of a member: <mention id="userId">@name</mention>. */
    fun mentionTag(): String = "mention"

    /** A link: <a href="url">text</a>. */
    fun linkTag(): String = "a"

    /** Called as an editor closes; drafts live in the database, so nothing is held here to drop. */
    fun clear() {}
}
