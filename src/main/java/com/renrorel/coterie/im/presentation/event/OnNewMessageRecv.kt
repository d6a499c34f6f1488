/*
 * Receives batches of incoming IM messages and wraps each one as a NimMessage, dropping those
 * without a session id. It then sends the same list to three consumers in turn: an EventBus post
 * of MessageListHolder, a ReceiveNewMessage event on ImNotificationRepository, and
 * ImEventBus.messageListSubject.
 */
package com.renrorel.coterie.im.presentation.event

import com.renrorel.coterie.im.presentation.dispatch.MessageListHolder
import com.renrorel.coterie.im.presentation.dispatch.ReceiveNewMessageParams
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImEventBus
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.renrorel.coterie.utils.LogUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.team.TeamService
import org.greenrobot.eventbus.EventBus as c

/***
 * 接收新消息，分发给会话列表和聊天消息仓库
 */
class OnNewMessageRecv : Observer<List<IMMessage>> {
    private val MESSAGE = 1
    override fun onEvent(messages: List<IMMessage>) {
        // Returns without dispatching anything when NIMClient cannot supply the TeamService.
        if (NIMClient.getService(TeamService::class.java) == null) {
            return
        }

        LogUtils.log("OnNewMessageRecv", "onEvent start ${Thread.currentThread().name}")

        val imMessageList: MutableList<NimMessage> = ArrayList<NimMessage>()

        // With no logged-in IM account, the whole batch is discarded.
        if (AccountStore.imAccount.isNullOrEmpty()) {
            return
        }

        //过滤掉 sessionId 为空的消息
        imMessageList.addAll(
            messages.map { NimMessage(it) }
                .filter { it.sessionId.isNullOrEmpty() == false }
        )

        // All three consumers get the same list instance, and it is posted even when every message
        // was filtered out.
        c.getDefault().post(
            MessageListHolder(
                imMessageList
            )
        )

        ImNotificationRepository.instance.postEvent(
            ChatListEvent.ReceiveNewMessage,
            ReceiveNewMessageParams(messages = imMessageList)
        )

        //存储最新的聊天消息
        ImEventBus.messageListSubject.onNext(imMessageList)

        LogUtils.log("OnNewMessageRecv", "onEvent end ${Thread.currentThread().name}")
    }
}
