/*
 * Logs only the simple name of the throwable's runtime class, without its message or stack trace.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

/**
 * 错误名称记录器。
 * 记录异常类名。
 */
internal object ErrorNameLogger : Consumer<Throwable> {

    /**
     * 记录异常类名。
     *
     * @param t 错误对象
     */
    override fun accept(t: Throwable) {
        val name: String = t::class.java.simpleName
        LogUtils.log("pianrong", name)
    }
}
