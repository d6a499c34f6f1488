/*
 * Acts as the confirm action of the image share dialog. After a short pause it selects the chosen
 * conversation and sends the shared image's path as text.
 */
package com.renrorel.coterie.widget.share

import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.im.presentation.model.ViewConversation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShareImageDialogAction(val activity: ShareToXActivity, val sendName: String, val con: ViewConversation) : () -> Unit {

    override fun invoke() {
        launchShare()
    }

    fun launchShare() {
        // lifecycleScope cancels the pause and the send if the activity is destroyed first.
        activity.lifecycleScope.launch {
            // This is the same 200 ms wait the other share paths post through a Handler.
            delay(200)
            val sharedImage = ShareToXActivity.getSharedPunch(activity)
            if (sharedImage != null) {
                activity.showLoading(true, false)
                ShareToXActivity.getImChatViewModel(activity).run {
                    currentConversation.value = con
                    sendTextMessage(sharedImage.imagePath)
                }
            }
        }
    }
}
