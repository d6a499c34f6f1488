/*
 * Runs an action only when the team notification state it is called back with is not muted. If it
 * is not muted, the action runs at once. If it is muted, a dialog offers to cancel the mute. On
 * confirmation, TeamSessionManager.updateMemberNotify is asked to set the state to false for the
 * current conversation, and the action runs only if that call reports back not muted.
 */
package com.renrorel.coterie.ui.im

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.im.presentation.business.TeamNotifyListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.widget.dialog.AskDialog

class MuteCheckCallback(private val activity: ImChatActivity, val action: () -> Unit) : TeamNotifyListener {

    override fun onTeamNotify(muted: Boolean, extString: String) {
        //        如果 teamNotifyListener muted 为 true，就弹窗让用户取消禁言
        if (muted) {
            val fragmentManager = activity.supportFragmentManager
            val dialog: AskDialog = AskDialog.newInstance()
            dialog.title(activity.getStringRes(R.string.im_mute_send_message))
            dialog.positive(activity.getStringRes(R.string.im_btn_cancel_ban)) {
                // Both lines throw if the current conversation has not been set before the user
                // confirms.
                val conversation = activity.imChatViewModel.currentConversation.value!!
                val accid = activity.imChatViewModel.currentConversation.value!!.c2.accid()
                TeamSessionManager.updateMemberNotify(
                    conversation.id, accid, false, object : TeamNotifyListener {
                        override fun onTeamNotify(muted: Boolean, extString: String) {
                            if (!muted) {
                                action.invoke()
                            }
                        }
                    })
            }
            dialog.show(fragmentManager, AskDialog::class.java.simpleName)
        } else {
            action.invoke()
        }
    }
}
