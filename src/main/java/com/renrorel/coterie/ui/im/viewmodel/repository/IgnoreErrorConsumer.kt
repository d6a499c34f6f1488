package com.renrorel.coterie.ui.im.viewmodel.repository

import io.reactivex.functions.Consumer

/**
 * 忽略错误的消费者。
 */
internal object IgnoreErrorConsumer : Consumer<Throwable> {

    /**
     * 忽略异常。
     *
     * @param t 错误对象
     */
    override fun accept(t: Throwable) {}
}
