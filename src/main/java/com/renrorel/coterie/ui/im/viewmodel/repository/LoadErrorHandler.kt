/*
 * On any load error, posts true to initializedLiveData, just as a successful aggregation load
 * does.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import io.reactivex.functions.Consumer

/**
 * 错误处理器。
 * 出错时同样标记为已初始化。
 */
internal object LoadErrorHandler : Consumer<Throwable> {

    /**
     * 处理错误，标记为已初始化。
     *
     * @param t 错误对象
     */
    override fun accept(t: Throwable) {
        ImNotificationRepository.instance.initializedLiveData.postValue(true)
    }
}
