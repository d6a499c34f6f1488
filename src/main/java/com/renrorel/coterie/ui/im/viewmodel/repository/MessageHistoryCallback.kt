/*
 * Handles the result of a recent-message query for one conversation, takes a list-content message
 * from it as that conversation's last message, and then hands the pending conversations back to
 * queryLastMessages. A page of at least 30 results, or a conversation already marked as fully
 * loaded, is used as it is; otherwise one page of older messages is first pulled from the server.
 * Every success, failure and exception path ends in queryLastMessages(pendingConversations), so
 * the chain over the pending list keeps moving whichever way a query goes.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.im.presentation.model.isListContentMessage
import com.renrorel.coterie.store.IMPreferencesStore
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum

class MessageHistoryCallback(
    private val conversation: ViewConversation,
    private val pendingConversations: List<ViewConversation>,
    private val conversationIdentifier: IMMessage
) : RequestCallback<List<IMMessage>> {
    override fun onSuccess(result: List<IMMessage>) {
        handleMessages(result)
    }

    private fun handleMessages(result: List<IMMessage>) {
        // Example: 12 results for a conversation not yet marked loaded fail both tests and go to
        // the server pull; 30 results, or 12 for a marked conversation, are used directly.
        if (result.size >= 30 ||
            IMPreferencesStore.isHistoryLoaded(conversation.id)
        ) {
            val messages = result.map { NimMessage(it) }
            // findLast takes the list-content message nearest the end of the result; with none,
            // the last message is not updated and no event is posted.
            messages.findLast { it.isListContentMessage() }?.let { message ->
                ImNotificationRepository.instance.updateLastMessage(
                    conversation,
                    message
                )
                // Re-posts the conversation map event after the last message has changed.
                ImNotificationRepository.instance.postEvent(
                    ChatListEvent.RePostAllConversationMap,
                    true
                )
            }
            ImNotificationRepository.instance.queryLastMessages(pendingConversations)
        } else {
            if (!IMPreferencesStore.isHistoryLoaded(conversation.id)) {
                // Pulls one page of 30 older messages from the server, anchored on
                // conversationIdentifier.
                NIMClient.getService(MsgService::class.java)
                    .pullMessageHistoryEx(
                        conversationIdentifier,
                        0,
                        30,
                        QueryDirectionEnum.QUERY_OLD,
                        true
                    )
                    .setCallback(object : RequestCallback<List<IMMessage>> {
                        override fun onSuccess(param: List<IMMessage>) {
                            handleHistory(param)
                        }

                        private fun handleHistory(param: List<IMMessage>) {
                            // Less than a full page means the server has no older history left
                            if (param.size < 30) {
                                IMPreferencesStore.markHistoryLoaded(conversation.id)
                            }
                            // Unlike the local branch, find takes the first list-content message
                            // of the pulled page.
                            param.map { NimMessage(it) }.find { it.isListContentMessage() }
                                ?.let { message ->
                                    ImNotificationRepository.instance.updateLastMessage(
                                        conversation,
                                        message
                                    )
                                    ImNotificationRepository.instance.postEvent(
                                        ChatListEvent.RePostAllConversationMap,
                                        true
                                    )
                                }
                            ImNotificationRepository.instance.queryLastMessages(pendingConversations)
                        }

                        // Failure and exception still advance to the pending conversations, so one
                        // failed pull does not stall the rest.
                        override fun onFailed(code: Int) {
                            ImNotificationRepository.instance.queryLastMessages(pendingConversations)
                        }

                        override fun onException(exception: Throwable?) {
                            ImNotificationRepository.instance.queryLastMessages(pendingConversations)
                        }
                    })
            }
        }
    }

    /**
     * The first query failing also moves on to the pending conversations.
     */
    override fun onFailed(code: Int) {
        ImNotificationRepository.instance.queryLastMessages(pendingConversations)
    }

    override fun onException(exception: Throwable?) {
        ImNotificationRepository.instance.queryLastMessages(pendingConversations)
    }
}
