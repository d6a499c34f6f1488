package com.renrorel.coterie.ui.editor

import android.app.Activity
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView

/** The tags of the editor's html beyond plain paragraphs. */
object DraftManager {
    /** A mention of a member: <mention id="userId">@name</mention>. */
    fun mentionTag(): String = "mention"

    /** A link: <a href="url">text</a>. */
    fun linkTag(): String = "a"

    /** A saved draft back in the editor (see RichTextParser) with its votes after it; then [done] runs. */
    fun restoreDraft(
        activity: Activity, editor: KoalaRichEditorView, content: String?, attachments: Att?, tags: List<Label>?,
        label: Label?, restored: Boolean, votes: List<Vote>?, done: () -> Unit
    ) {
        RichTextParser.setupContents(activity, editor, content, attachments, tags, label, restored)
        if (!restored) votes?.forEach { editor.insertVote(it) }
        done()
    }

    /** Called as an editor closes; drafts live in the database, so nothing is held here to drop. */
    fun clear() {}
}
