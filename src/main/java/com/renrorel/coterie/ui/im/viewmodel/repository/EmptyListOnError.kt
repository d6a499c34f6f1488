package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.db.notification.UvwNotification
import io.reactivex.functions.Function

/**
 * 错误处理函数，返回空列表。
 */
internal object EmptyListOnError : Function<Throwable, List<UvwNotification>> {

    /**
     * 当上游发生错误时返回空列表。
     *
     * @param it 错误对象
     * @return 空列表
     */
    override fun apply(it: Throwable): List<UvwNotification> = ArrayList()
}
