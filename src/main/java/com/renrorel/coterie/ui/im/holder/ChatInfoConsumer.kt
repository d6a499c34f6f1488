/*
 * Routes a ChatInfo from an RxJava stream by its showType. Type 0 launches
 * SharedGroupJoinCoroutine, type 1 shows the chat_member_full string as a toast, and type 2 shows
 * the apply dialog. Type 3 either shows the dialog or sends a join request whose success goes to
 * JoinLaunchConsumer. Any other showType does nothing.
 */
package com.renrorel.coterie.ui.im.holder

import com.renrorel.coterie.ui.im.holder.ShareTopicHolder.JoinChatClickListener
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as asString
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.IMApi
import com.renrorel.coterie.ui.im.event.ChatInfo
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.ApplyJoinToChatDialog
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ChatInfoConsumer(
    val joinChatClickListener: JoinChatClickListener,
    private val manager: FragmentManager
) : Consumer<ChatInfo> {
    override fun accept(t: ChatInfo?) {
        // The !! makes a null ChatInfo throw before any branch is taken.
        handleChatInfo(t!!)
    }

    fun handleChatInfo(info: ChatInfo) {
        when (info.showType) {
            0 -> {
                GlobalScope.launch {
                    SharedGroupJoinCoroutine(this@ChatInfoConsumer, info).invoke()
                }
            }
            1 -> ToastUtils.show(R.string.chat_member_full.asString())
            2 -> showApplyDialog(info)
            3 -> {
                // isCondition 0 takes the dialog path. Any other value joins directly, with no
                // dialog.
                if (info.isCondition == 0) {
                    showApplyDialog(info)
                } else {
                    // Errors from the join request go to JoinErrorConsumer.IGNORE, so a failed
                    // join shows nothing.
                    val disposable = RequestHelper.request(IMApi.api.joinChat(JoinChat("", info.id, info.identifier)))
                        .compose(RequestHelper.transformer())
                        .subscribe(JoinLaunchConsumer(this, info), JoinErrorConsumer.IGNORE)
                    // Ties the subscription to the activity behind the listener's holder.
                    RequestHelper.bindLifecycle(
                        disposable,
                        ShareTopicHolder.getContext(joinChatClickListener.holder) as FragmentActivity?
                    )
                }
            }
        }
    }

    private fun showApplyDialog(info: ChatInfo) {
        // The dialog gets this ChatInfo as mData and uses its class simple name as the fragment
        // tag.
        ApplyJoinToChatDialog().apply { mData = info }.show(manager, ApplyJoinToChatDialog::class.java.simpleName)
    }
}
