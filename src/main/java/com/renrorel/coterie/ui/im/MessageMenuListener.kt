/*
 * Handles long presses on chat messages. For the share container it decides whether the shared
 * action popup shows its recall layout, based on who sent the message, its send status, the
 * viewer's role and mute state, and the conversation type. It then shows the popup anchored to the
 * message. The popup's callbacks confirm recall or delete through an AskDialog and post a holder
 * on EventBus, or clear the input box. Member and conversation state come from the activity's view
 * model. Any other view falls through to MoreClickListener.
 */
package com.renrorel.coterie.ui.im

import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.im.presentation.dispatch.MessageDataHolder
import com.renrorel.coterie.im.presentation.dispatch.MessageHolder
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewCustomMessage
import com.renrorel.coterie.im.presentation.share.isRecallable
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.MessageActionPopup
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener
import org.greenrobot.eventbus.EventBus

class MessageMenuListener(private val activity: ImChatActivity) : MoreClickListener() {

    override fun onItemLongClick(view: View, position: Int): Boolean {
        return when (view.id) {
            R.id.shareContainer -> {
                // The item's tag must hold a ViewCustomMessage; any other tag makes this cast
                // throw.
                val message: ViewCustomMessage = view.tag as ViewCustomMessage

                val sharePopMenu: MessageActionPopup = activity.messageActionPopup

                // Own messages are judged by send status first. Any status other than SendSucc or
                // SendFail leaves the popup's layouts untouched here.
                if (message.isSelf) {
                    if (message.success.equals(NimMessage.Status.SendSucc)) {
                        sharePopMenu.showReCallLayout()
                        sharePopMenu.showCheckboxLayout()
                    } else if (message.success.equals(NimMessage.Status.SendFail)) {
                        //自己发送失败的显示删除按钮
                        sharePopMenu.hideReCallLayout()
                        sharePopMenu.showCheckboxLayout()
                    }

                    // A known mute state overrides the send status above. Muted hides recall, and
                    // not muted shows it, except for a failed send.
                    val member: ChatMember? =
                        activity.imChatViewModel.currentCoterieState.value
                    // If member state has not loaded, the send-status result above stands.
                    if (member != null) {
                        if (member.isMuted) {
                            sharePopMenu.hideReCallLayout()
                        } else if (!message.success.equals(NimMessage.Status.SendFail)) {
                            sharePopMenu.showReCallLayout()
                        }
                    }
                } else {
                    // For other people's messages, missing member state means no popup at all, and
                    // returning false reports the long press as unhandled.
                    val chatMember = activity.imChatViewModel.currentCoterieState
                        .value ?: return false
                    // 普通用户没有权限撤回消息
                    if (chatMember.role == UserRole.member) {
                        sharePopMenu.hideReCallLayout()
                    } else {
                        val user = message.user
                        // 自己没有被禁言，用户存在，自己的角色比消息的角色高，允许删除
                        if (user == null) {
                            sharePopMenu.hideReCallLayout()
                        } else if (user.role == UserRole.admin || (user.role == UserRole.co_admin && chatMember.role != UserRole.admin)) {
                            sharePopMenu.hideReCallLayout()
                        } else if (chatMember.isMuted) {
                            sharePopMenu.hideReCallLayout()
                        } else {
                            // Throws if the conversation has not been set.
                            val conversation =
                                activity.imChatViewModel.currentConversation.value!!
                            // Recall of someone else's message is offered only in the GROUP team
                            // type.
                            if (conversation.type == NimTeamExt.TeamType.GROUP.get()) {
                                sharePopMenu.showReCallLayout()
                            } else {
                                sharePopMenu.hideReCallLayout()
                            }
                        }
                    }
                }

                // Throws if the conversation has not been set.
                val conversation = activity.imChatViewModel.currentConversation.value!!
                // The three lambdas are, in order, the recall handler, the delete handler and a
                // handler that clears the input text.
                sharePopMenu.show(
                    null,
                    conversation.identifier,
                    null,
                    activity.getColorRes(R.color.pop_menu_to_message_bg_color),
                    0,
                    {
                        // Only own messages get the time-limit check. A privileged user recalling
                        // someone else's message skips it.
                        if (message.isSelf && !isRecallable(message)) {
                            ToastUtils.show(
                                MyApp.instance,
                                MyApp.instance.getStringRes(R.string.recall_limit_time)
                            )
                            return@show
                        }
                        val fragmentManager = activity.supportFragmentManager
                        val dialog: AskDialog = AskDialog.newInstance()
                        dialog.title(activity.getStringRes(R.string.recall_title))
                        dialog.positive {
                            // Recall posts a MessageDataHolder, while delete posts a MessageHolder
                            // with the same fields, so subscribers tell the two actions apart by
                            // event type.
                            EventBus.getDefault()
                                .post(MessageDataHolder(message.msgId, message))
                        }
                        dialog.show(fragmentManager, AskDialog::class.java.simpleName)
                    },
                    {
                        val fragmentManager = activity.supportFragmentManager
                        val dialog: AskDialog = AskDialog.newInstance()
                        dialog.title(activity.getStringRes(R.string.delete_title))
                        dialog.positive {
                            EventBus.getDefault().post(MessageHolder(message.msgId, message))
                        }
                        dialog.show(fragmentManager, AskDialog::class.java.simpleName)
                    },
                    {
                        activity.setInputText("", true)
                    },
                    view,
                    if (message.isSelf) {
                        view.findViewById<View>(R.id.to_topic_pressed)
                    } else {
                        view.findViewById<View>(R.id.from_topic_pressed)
                    }
                )
                // Returning true consumes the long press.
                return true
            }
            else -> super.onItemLongClick(view, position)
        }
    }

    override fun onItemClick(view: View, position: Int) {
        super.onItemClick(view, position)
    }
}
