/*
 * Callable that opens an editor for the topic given at construction, choosing the path by the
 * topic's type. A check-in note fetches its activity first and hands off to OpenCheckInEditor,
 * which reads the consumer and topic back through this object. Topics and votes open the topic
 * editor for the stored coterie, and other types open nothing.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.ui.editor.NewEditorActivity

internal class OpenTopicEditor(
    val consumer: TopicConsumer,
    val topic: Topic
) : (Topic) -> Unit {

    fun openTopicEditor(it: Topic) {
        when (topic.type) {
            TopicType.CHECK_IN_NOTE.type -> {
                // A check-in note needs an activity id; without one nothing opens. The id reaches
                // the check-in editor once the activity arrives.
                topic.activity_id?.run {
                    readPunchViewModel(consumer.handler)
                        .fetchActivity(
                            consumer.coterieId,
                            this,
                            callback = OpenCheckInEditor(
                                this@run,
                                this@OpenTopicEditor
                            )
                        )
                }
            }
            // Topics and votes share this branch; a coterie missing from CoterieStore means no
            // editor opens.
            TopicType.TOPIC.type,
            TopicType.VOTE.type -> {
                CoterieStore
                    .getCoterie(consumer.coterieId)?.space
                    ?.let { coterie ->
                        val topicId = topic.id
                        NewEditorActivity.launchEditor(
                            consumer.handler.context as Activity,
                            "TOPIC_EDITOR",
                            coterie,
                            holder = topicId
                        )
                    }
            }
            else -> {
                // DO NOTHING
            }
        }
        // Runs on every path, including other types and a missing activity id or coterie.
        consumer.afterDeeplinkGoDo?.invoke()
    }

    override fun invoke(it: Topic) = openTopicEditor(it)
}
