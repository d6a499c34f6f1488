/*
 * Decides which entries a chat message's long-press pop menu offers, then shows the menu with each
 * entry wired to a confirmation dialog or to selection. In the from_message branch, the recall row
 * depends on the viewer's coterie role and mute flag, the sender's role and whether the current
 * conversation is a group. In the to_message branch, it depends only on the viewer's mute flag. A
 * confirmed recall posts a MessageDataHolder and a confirmed delete posts a MessageHolder on the
 * default EventBus, and the checkbox entry opens selection on that message. Recall visibility must
 * be set before messagePopMenu.show is called.
 */
package com.renrorel.coterie.ui.im

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.im.presentation.dispatch.MessageDataHolder
import com.renrorel.coterie.im.presentation.dispatch.MessageHolder
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewTextMessage
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus

/**
 * Holds the chat activity, whose view model supplies the viewer's coterie state and current
 * conversation and whose messagePopMenu is configured and shown here.
 */
class MessageLongPressHandler(private val activity: ImChatActivity) : com.werb.library.action.MoreClickListener() {

    /**
     * Returns true when the pop menu was shown and false when from_message state is missing; ids
     * outside both branches are handed to the superclass.
     */
    override fun onItemLongClick(view: View, position: Int): Boolean {
        // The viewer's current coterie state; it may be null, and each branch treats that case
        // differently.
        val member = this@MessageLongPressHandler.activity.imChatViewModel.currentCoterieState.value
        when (view.id) {
            R.id.from_message, R.id.from_message_container -> {
                if (member != null) {
                    // The view's tag must hold a ViewTextMessage, otherwise this cast throws
                    // ClassCastException.
                    val message = view.tag as ViewTextMessage
                    // Recall is offered only for messages of non-admins in group conversations
                    if (member.role == UserRole.member) {
                        // A viewer whose role is member never gets the recall row in this branch,
                        // whatever the sender's role.
                        this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                    } else {
                        // apply returns the user when it is present, so the elvis fallback that
                        // hides recall runs only when message.user is null.
                        message.user?.apply {
                            if (role == UserRole.admin || role == UserRole.co_admin) {
                                this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                            } else {
                                // A muted viewer loses recall even when they are an admin and the
                                // sender is a plain member.
                                if (member.isMuted) {
                                    this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                                } else {
                                    // The !! throws if no conversation is loaded. Example: an
                                    // admin viewer who is not muted, a sender whose role is
                                    // member, and a GROUP conversation lead to showReCallLayout;
                                    // the same case in any other conversation type hides the row.
                                    if (this@MessageLongPressHandler.activity.imChatViewModel.currentConversation.value!!.type == NimTeamExt.TeamType.GROUP.get()) {
                                        this@MessageLongPressHandler.activity.messagePopMenu.showReCallLayout()
                                    } else {
                                        this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                                    }
                                }
                            }
                        } ?: this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                    }
                    if (member.role == UserRole.member) {
                        this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                    } else {
                        message.user?.apply {
                            if (role == UserRole.admin || role == UserRole.co_admin) {
                                this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                            } else {
                                if (member.isMuted) {
                                    this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                                } else {
                                    if (this@MessageLongPressHandler.activity.imChatViewModel.currentConversation.value!!.type == NimTeamExt.TeamType.GROUP.get()) {
                                        this@MessageLongPressHandler.activity.messagePopMenu.showReCallLayout()
                                    } else {
                                        this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                                    }
                                }
                            }
                        } ?: this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                    }
                    // The menu is anchored to the from_message text view inside the long-pressed
                    // container, with the conversation identifier and message content passed in
                    // alongside.
                    this@MessageLongPressHandler.activity.messagePopMenu.show(
                            view.findViewById(ViewIds.from_message),
                            this@MessageLongPressHandler.activity.imChatViewModel.currentConversation.value!!.identifier,
                            message.content,
                            resColor(this@MessageLongPressHandler.activity,
                                    R.color.pop_menu_from_message_bg_color),
                            reCallBlock = {
                                this@MessageLongPressHandler.activity
                                        .supportFragmentManager
                                        .apply {
                                            AskDialog.newInstance().apply {
                                                title(resString(this@MessageLongPressHandler.activity, R.string.recall_title))
                                                positive {
                                                    // Recall posts a MessageDataHolder, while delete
                                                    // below posts a MessageHolder; subscribers tell the
                                                    // two actions apart by event type.
                                                    EventBus.getDefault().post(MessageDataHolder(message.msgId, message))
                                                }
                                            }.show(this,
                                                    AskDialog::class.java.simpleName)
                                        }
                            },
                            deleteBlock = {
                                this@MessageLongPressHandler.activity
                                        .supportFragmentManager
                                        .apply {
                                            AskDialog.newInstance().apply {
                                                title(resString(this@MessageLongPressHandler.activity,
                                                        R.string.delete_title))
                                                positive {
                                                    EventBus.getDefault().post(MessageHolder(message.msgId, message))
                                                }
                                            }.show(this,
                                                    AskDialog::class.java.simpleName)
                                        }
                            },
                            checkboxBlock = {
                                ImChatActivity.selectMessage(this@MessageLongPressHandler.activity, message.msgId, true)
                            },
                            container = view)
                    return true
                }
                // With no coterie state the menu is not shown and the long press is not consumed.
                return false
            }
            R.id.to_message, R.id.to_message_container -> {
                // When member is null, neither hideReCallLayout nor showReCallLayout runs here,
                // but the menu is still shown below.
                if (member != null) {
                    if (member.isMuted) {
                        this@MessageLongPressHandler.activity.messagePopMenu.hideReCallLayout()
                    } else {
                        // In this branch, the viewer's role and the conversation type are not
                        // checked; only the mute flag matters.
                        this@MessageLongPressHandler.activity.messagePopMenu.showReCallLayout()
                    }
                }
                // This cast runs regardless of member, so a tag that is not a ViewTextMessage
                // throws here too.
                val message = view.tag as ViewTextMessage
                this@MessageLongPressHandler.activity.messagePopMenu.show(
                        view.findViewById(ViewIds.to_message) as AppCompatTextView,
                        this@MessageLongPressHandler.activity.imChatViewModel.currentConversation.value!!.identifier,
                        message.content,
                        resColor(this@MessageLongPressHandler.activity, R.color.pop_menu_to_message_bg_color),
                        reCallBlock = RecallTextMessageAction(this@MessageLongPressHandler.activity, message),
                        deleteBlock = {
                            this@MessageLongPressHandler.activity.supportFragmentManager.apply {
                                AskDialog.newInstance().apply {
                                    title(resString(this@MessageLongPressHandler.activity,
                                            R.string.delete_title))
                                    positive {
                                        EventBus.getDefault().post(MessageHolder(message.msgId, message))
                                    }
                                }.show(this,
                                        AskDialog::class.java.simpleName)
                            }
                        },
                        checkboxBlock = {
                            ImChatActivity.selectMessage(this@MessageLongPressHandler.activity, message.msgId, true)
                        },
                        container = view)
                // Always consumes the long press in this branch, because the menu is shown
                // unconditionally.
                return true
            }
            else -> return super.onItemLongClick(view, position)
        }
    }
}
