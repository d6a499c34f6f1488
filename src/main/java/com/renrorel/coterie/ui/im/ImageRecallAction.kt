/*
 * Handles recall of an image message by asking for confirmation and, once confirmed, posting a
 * MessageDataHolder with the message id and message on the default EventBus. For the user's own
 * messages, isRecallable decides whether the dialog appears; when it is false, a time-limit toast
 * is shown instead. For messages from others, the dialog is shown without that check.
 */
package com.renrorel.coterie.ui.im

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.im.presentation.dispatch.MessageDataHolder
import com.renrorel.coterie.im.presentation.model.ViewImageMessage
import com.renrorel.coterie.im.presentation.share.isRecallable
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus

class ImageRecallAction(
        private val activity: ImChatActivity,
        private val data: ViewImageMessage
) : () -> Unit {
    override fun invoke() {
        if (data.isSelf) {
            if (data.isRecallable) {
                activity.supportFragmentManager.apply {
                    AskDialog.newInstance().apply {
                        title(resString(activity, R.string.recall_title))
                        positive { EventBus.getDefault().post(MessageDataHolder(data.msgId, data)) }
                    }.show(this, AskDialog::class.java.simpleName)
                }
            } else {
                // The toast text and context both come from the application instance, not from the
                // activity.
                activity.apply { ToastUtils.show(MyApp.instance, resString(MyApp.instance, R.string.recall_limit_time)) }
            }
        } else {
            activity.supportFragmentManager.apply {
                AskDialog.newInstance().apply {
                    title(resString(activity, R.string.recall_title))
                    positive { EventBus.getDefault().post(MessageDataHolder(data.msgId, data)) }
                }.show(this, AskDialog::class.java.simpleName)
            }
        }
    }
}
