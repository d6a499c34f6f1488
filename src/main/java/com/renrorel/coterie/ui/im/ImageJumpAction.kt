/*
 * Starts message selection in the chat activity from an image message, passing its id only when
 * its status is SendSucc and an empty string otherwise.
 */
package com.renrorel.coterie.ui.im

import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.ViewImageMessage

class ImageJumpAction(
        private val activity: ImChatActivity,
        private val data: ViewImageMessage
) : () -> Unit {
    override fun invoke() {
        ImChatActivity.selectMessage(
                activity,
                if (data.success == NimMessage.Status.SendSucc) data.msgId else "",
                true
        )
    }
}
