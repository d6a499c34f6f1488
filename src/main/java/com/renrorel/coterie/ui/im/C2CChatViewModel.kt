/*
 * Starts or opens a one-to-one chat through ChatRepository and reports the C2CChatResponse to a
 * callback supplied by the caller. Each method subscribes to the repository's stream with a
 * Consumer that wraps the callback, and returns the resulting Disposable to the caller.
 */
package com.renrorel.coterie.ui.im

import com.renrorel.coterie.api.response.C2CChatResponse
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.repository.ChatRepository
import io.reactivex.functions.Consumer

/**
 * 私聊管理
 */
class C2CChatViewModel : BaseViewModel2() {

    /**
     * Each view model instance creates its own repository.
     */
    private val repository = ChatRepository()

    /**
     * 发起私聊
     */
    fun startChat(identifier: String, memberID: String, succeed: (C2CChatResponse) -> Unit) =
        repository.queryC2CChat(identifier, memberID)
            .subscribe(StartChatConsumer(succeed), StartChatErrorHandler)

    /**
     * 开启私聊
     */
    fun openChat(identifier: String, id: String, succeed: (C2CChatResponse) -> Unit) =
        repository.queryC2CChatByMember(identifier, id)
            .subscribe(OpenChatConsumer(succeed), OpenChatErrorHandler)

    /**
     * Adapts the Kotlin callback to RxJava's Consumer for startChat; OpenChatConsumer does the
     * same for openChat.
     */
    private class StartChatConsumer(private val succeed: (C2CChatResponse) -> Unit) :
        Consumer<C2CChatResponse> {
        override fun accept(t: C2CChatResponse) {
            succeed.invoke(t)
        }
    }

    private object StartChatErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }

    private class OpenChatConsumer(private val succeed: (C2CChatResponse) -> Unit) :
        Consumer<C2CChatResponse> {
        override fun accept(t: C2CChatResponse) {
            succeed.invoke(t)
        }
    }

    private object OpenChatErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }
}
