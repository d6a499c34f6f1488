/*
 * RxJava Consumer of Topic that, for each item, runs checkEditPermission on the topic with the
 * handler's readFeedViewModel and the coterie id, passing an OpenTopicEditor built from itself and
 * the topic.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.widget.dialog.checkEditPermission
import io.reactivex.functions.Consumer

class TopicConsumer(
    internal val handler: DeeplinkHandler,
    internal val coterieId: String,
    internal val afterDeeplinkGoDo: (() -> Unit)?
) : Consumer<Topic> {
    override fun accept(o: Topic) {
        showTopicDialog(o)
    }

    fun showTopicDialog(topic: Topic) {
        topic.checkEditPermission(
            handler.readFeedViewModel(),
            coterieId, OpenTopicEditor(this, topic))
    }
}
