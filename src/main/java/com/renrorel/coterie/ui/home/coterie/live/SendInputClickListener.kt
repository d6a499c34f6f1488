/*
 * Opens the message input dialog when the chat input bar or the emoji button is tapped, unless the
 * viewer is muted or the live has ended (liveStatus 3). It reads the fragment's liveResponse and
 * chatRoomViewModel, so it depends on the state those observers keep up to date.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.utils.ToastUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SendInputClickListener(private val fragment: ChatRoomFragment): View.OnClickListener {

    override fun onClick(view: View) {
        if (fragment.liveResponse?.isForbidden == true) {
            ToastUtils.show(resString(R.string.im_shut_up))
            return
        }
        if (fragment.liveResponse?.liveStatus == 3) {
            ToastUtils.show(resString(R.string.live_over))
            return
        }

        val activity = fragment.requireActivity()
        val fragmentManager = activity.supportFragmentManager
        val dialog = SendLiveMessageDialog.newInstance()
        dialog.setOnSend {
            fragment.lifecycleScope.launch {
                // Runs in the fragment's lifecycleScope, so a send still waiting out its 100 ms is
                // cancelled if the fragment is destroyed.
                delay(100)
                fragment.chatRoomViewModel.sendMessage(it)
            }
        }
        dialog.setIdentifier(fragment.chatRoomViewModel.identifier())
        dialog.setShowEmoji(view.id == R.id.goEmoji)
        dialog.show(fragmentManager, SendLiveMessageDialog.javaClass.simpleName)
    }

}
