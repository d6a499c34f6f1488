/*
 * Callable that recalls a text message. Invoking it checks isRecallable. If recall is allowed, it
 * asks for confirmation in an AskDialog whose positive button posts a MessageDataHolder carrying
 * the message id and message on the default EventBus. Otherwise it shows the recall time-limit
 * toast. Nothing is posted until the user confirms.
 */
package com.renrorel.coterie.ui.im

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.im.presentation.dispatch.MessageDataHolder
import com.renrorel.coterie.im.presentation.model.ViewTextMessage
import com.renrorel.coterie.im.presentation.share.isRecallable
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus

class RecallTextMessageAction(
    private val activity: ImChatActivity,
    message: ViewTextMessage,
) : (() -> Unit) {
    private var message: ViewTextMessage = message

    override fun invoke() {
        recallTextMessage()
    }

    fun recallTextMessage() {
        if (isRecallable(message)) {
            val fragmentManager = activity.supportFragmentManager
            val dialog: AskDialog = AskDialog.newInstance()
            dialog.title(activity.getStringRes(R.string.recall_title))
            dialog.positive {
                // The message property is read when the button is pressed, not when the dialog is
                // built.
                EventBus.getDefault().post(MessageDataHolder(message.msgId, message))
            }
            dialog.show(fragmentManager, AskDialog::class.java.simpleName)
        } else {
            ToastUtils.show(
                MyApp.instance,
                MyApp.instance.getStringRes(R.string.recall_limit_time)
            )
        }
    }
}
