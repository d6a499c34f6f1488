/*
 * Routes an edit request by topic type: check-in notes first fetch their activity and go on in
 * SelectActivityAction, topics and votes open the topic editor directly, and any other type does
 * nothing.
 */
package com.renrorel.coterie.widget.dialog

import android.app.Activity
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.ui.editor.NewEditorActivity

class TopicClickAction(val outer: MoreTopicDialog) : Function1<Topic, Unit> {
    override fun invoke(topic: Topic) {
        when (topic.type) {
            TopicType.CHECK_IN_NOTE.type -> {
                // When activity_id is null, nothing is fetched and the dialog stays open.
                topic.activity_id?.also {
                    outer.punchViewModel.fetchActivity(outer.identifier, it, null, SelectActivityAction(it, this, topic))
                }
            }
            TopicType.TOPIC.type, TopicType.VOTE.type -> {
                // If the coterie or its space is missing, the dialog is not dismissed and no
                // editor opens.
                CoterieStore.getCoterie(outer.identifier)?.space?.also {
                    val id = topic.id
                    outer.dialog.dismiss()
                    NewEditorActivity.launchEditor(outer.context as Activity, "TOPIC_EDITOR", it, null, id)
                }
            }
        }
    }
}
