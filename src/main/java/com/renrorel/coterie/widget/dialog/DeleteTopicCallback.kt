/*
 * Runs after a delete succeeds: it broadcasts a DELETE operation for the owning action's topic on
 * the default EventBus, then shows a success toast.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

class DeleteTopicCallback(val outer: DeleteTopicAction) : () -> Unit {
    override fun invoke() {
        // The topic comes from the owning action's val, so the event carries the same instance
        // that was passed to the delete.
        EventBus.getDefault().post(TopicOperationEvent(outer.topic, TopicOperation.DELETE))
        ToastUtils.show(getString(R.string.delete_success))
    }
}
