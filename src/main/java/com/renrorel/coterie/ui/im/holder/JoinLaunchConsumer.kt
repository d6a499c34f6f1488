/*
 * Runs after a successful join request. It launches LoadingJoinCoroutine in GlobalScope, and that
 * coroutine reads this consumer's chatInfoConsumer and info back to open the joined chat.
 */
package com.renrorel.coterie.ui.im.holder

import com.renrorel.coterie.ui.im.event.ChatInfo
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class JoinLaunchConsumer(
    val chatInfoConsumer: ChatInfoConsumer,
    val info: ChatInfo
) : Consumer<Void> {
    override fun accept(t: Void?) {
        launchJoin()
    }

    fun launchJoin() {
        GlobalScope.launch {
            LoadingJoinCoroutine(this@JoinLaunchConsumer).invoke()
        }
    }
}
