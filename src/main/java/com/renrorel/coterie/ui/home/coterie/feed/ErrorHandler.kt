/*
 * Shows the server's error message as a toast for a ServerThrowable whose code is not "-1"; any
 * other throwable, or null, is ignored silently.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.functions.Consumer

object ErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        handleError(t)
    }

    fun handleError(e: Throwable?) {
        if (e is ServerThrowable && e.response.error.code != "-1") {
            ToastUtils.show(e.response.error.message)
        }
    }
}
