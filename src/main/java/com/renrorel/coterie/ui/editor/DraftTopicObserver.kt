/*
 * Restores a DraftTopic by decoding its attachment, tag and vote JSON with Gson and passing them,
 * with the view model's label and the shared flag, to DraftManager.restoreDraft. It then copies
 * the draft title into the view model and the editor.
 */
package com.renrorel.coterie.ui.editor

import androidx.lifecycle.Observer
import com.renrorel.coterie.R
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.utils.AppConfig
import kotlin.jvm.internal.Ref

// Restores a saved draft (content, attachments, tags, vote and title) into the editor.
private class DraftTopicObserver(
    private val activity: NewEditorActivity,
    private val flag: Ref.BooleanRef
) : Observer<DraftTopic> {
    override fun onChanged(draft: DraftTopic?) {
        if (draft != null) {
            // Attachments decode to a single Att object, not a list.
            val attachments = AppConfig.gson.fromJson<Att>(
                draft.attachments,
                AttachmentTypeToken().type
            )
            val tags = AppConfig.gson.fromJson<List<Label>>(
                draft.tags,
                LabelListTypeTokenAlt().type
            )
            val vote = AppConfig.gson.fromJson<List<Vote>>(
                draft.vote,
                VoteListTypeToken().type
            )
            val labelFromViewModel = NewEditorActivity.viewModelOf(activity).label()?.value
            // flag.element is read at this moment, so later changes to the shared Ref do not reach
            // this call.
            DraftManager.restoreDraft(
                activity,
                activity.findViewById<KoalaRichEditorView>(R.id.editor),
                draft.content,
                attachments,
                tags,
                labelFromViewModel,
                flag.element,
                vote
            ) {
                // Focus is requested only when editorEnabled holds exactly true; null or false
                // skips it.
                if (NewEditorActivity.viewModelOf(activity).editorEnabled()?.value == true) {
                    activity.findViewById<KoalaRichEditorView>(R.id.editor).requestEditorFocus()
                }
            }
            // The view model title is overwritten even when the draft title is null or empty.
            NewEditorActivity.viewModelOf(activity).title()?.value = draft.title
            if (!draft.title.isNullOrEmpty()){
                activity.findViewById<KoalaRichEditorView>(R.id.editor).setEditorTitle(draft.title)
                // Refresh the scroll view once the title text has changed.
                activity.findViewById<KoalaRichEditorView>(R.id.editor).scrollView.refresh()
            }
        }
    }
}
