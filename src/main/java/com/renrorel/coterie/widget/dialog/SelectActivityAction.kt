/*
 * Takes a fetched activity for a check-in topic, closes the topic dialog, and opens the editor in
 * PUNCH_EDITOR mode. The editor gets the coterie's space, the topic id, the activity and editor
 * extras built from the topic.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.utils.RequestCodes

class SelectActivityAction(private val activityId: String, val outer: TopicClickAction, private val topic: Topic) : Function1<SpaceActivity, Unit> {
    override fun invoke(it: SpaceActivity) {
        outer.outer.dialog.dismiss()
        // A missing check_in_subject_id falls back to "", and the space is null when the store has
        // no coterie for the identifier.
        NewEditorActivity.launchEditor(
            outer.outer.context, "PUNCH_EDITOR", CoterieStore.getCoterie(outer.outer.identifier)?.space, null, topic.id, it,
            TypeEditorExtModel(activityId, topic.check_in_subject_id ?: "", null, topic.topicCardType()), null,
            RequestCodes.getEditorRequestCode()
        )
    }
}
