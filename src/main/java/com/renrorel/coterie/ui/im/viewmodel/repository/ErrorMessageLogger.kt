/*
 * Logs a throwable's localized message, writing an empty string when the message is null.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

/**
 * 错误消息记录器。
 * 记录异常的本地化消息。
 */
internal object ErrorMessageLogger : Consumer<Throwable> {

    /**
     * 记录错误的本地化消息。
     *
     * @param t 错误对象
     */
    override fun accept(t: Throwable) {
        val message = t.localizedMessage ?: ""
        LogUtils.log("pianrong", message)
    }
}
