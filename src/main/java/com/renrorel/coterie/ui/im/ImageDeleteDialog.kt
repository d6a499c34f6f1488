/*
 * Shows a confirmation dialog for deleting an image message and, once confirmed, posts a
 * MessageHolder for it on the default EventBus.
 */
package com.renrorel.coterie.ui.im

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.im.presentation.dispatch.MessageHolder
import com.renrorel.coterie.im.presentation.model.ViewImageMessage
import com.renrorel.coterie.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus

class ImageDeleteDialog(
        private val activity: ImChatActivity,
        private val data: ViewImageMessage
) : () -> Unit {
    override fun invoke() {
        activity.supportFragmentManager.apply {
            AskDialog.newInstance().apply {
                title(resString(activity, R.string.delete_title))
                // Nothing is posted unless the positive button is pressed; the event carries both
                // the message id and the image message itself.
                positive { EventBus.getDefault().post(MessageHolder(data.msgId, data)) }
            }.show(this, AskDialog::class.java.simpleName)
        }
    }
}
