/*
 * Raises the global loading flag, waits two seconds, clears it, and then opens the chat named by
 * the joined ChatInfo's identifier and tid.
 */
package com.renrorel.coterie.ui.im.holder

import androidx.fragment.app.FragmentActivity
import com.renrorel.coterie.LiveDataCache
import com.renrorel.coterie.utils.LogUtils
import kotlinx.coroutines.delay

internal class LoadingJoinCoroutine(
    private val joinLaunchConsumer: JoinLaunchConsumer
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        LiveDataCache.postValue("global_loading", true)
        // delay suspends the coroutine for 2000 ms without blocking a thread, so the flag stays
        // true for that span.
        delay(2000)
        LiveDataCache.postValue("global_loading", false)
        LogUtils.openChat(
            ShareTopicHolder.getContext(joinLaunchConsumer.chatInfoConsumer.joinChatClickListener.holder) as FragmentActivity?,
            joinLaunchConsumer.info.identifier,
            joinLaunchConsumer.info.tid
        )
    }
}
