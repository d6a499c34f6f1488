/*
 * Started for showType 0. It shows the global loading flag for two seconds, then opens the chat
 * given by the shared public group chat's circle identifier and the ChatInfo's tid.
 */
package com.renrorel.coterie.ui.im.holder

import androidx.fragment.app.FragmentActivity
import com.renrorel.coterie.LiveDataCache
import com.renrorel.coterie.ui.im.event.ChatInfo
import com.renrorel.coterie.utils.LogUtils
import kotlinx.coroutines.delay

internal class SharedGroupJoinCoroutine(
    private val chatInfoConsumer: ChatInfoConsumer,
    private val chatInfo: ChatInfo
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        LiveDataCache.postValue("global_loading", true)
        delay(2000)
        LiveDataCache.postValue("global_loading", false)
        LogUtils.openChat(
            ShareTopicHolder.getContext(chatInfoConsumer.joinChatClickListener.holder) as FragmentActivity?,
            chatInfoConsumer.joinChatClickListener.message.sharedPublicGroupChat?.circleIdentifier ?: "",
            chatInfo.tid
        )
    }
}
