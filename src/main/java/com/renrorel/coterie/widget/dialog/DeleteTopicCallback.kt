package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.getString
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.ToastUtils
import org.greenrobot.eventbus.EventBus

/**
 * Passed to deletePunch as its callback; posts DELETE for the owning action's topic, then shows
 * the success toast.
 */
class DeleteTopicCallback(val outer: DeleteTopicAction) : () -> Unit {
    override fun invoke() {
        EventBus.getDefault().post(TopicOperationEvent(outer.topic, TopicOperation.DELETE))
        ToastUtils.showToast(getString(R.string.delete_success))
    }
}
