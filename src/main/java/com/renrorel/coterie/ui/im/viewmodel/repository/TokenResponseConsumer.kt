package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.api.response.GetTokenResponse
import io.reactivex.functions.Consumer

/**
 * TokenResponse 消费者，委托给回调函数处理。
 *
 * @param callback 回调函数
 */
internal class TokenResponseConsumer(private val callback: (GetTokenResponse) -> Unit) : Consumer<GetTokenResponse> {

    /**
     * 将 Token 响应传递给回调。
     *
     * @param t Token 响应对象
     */
    override fun accept(t: GetTokenResponse) {
        // The callback runs on whatever thread delivers the response; no scheduling happens here.
        callback(t)
    }
}
