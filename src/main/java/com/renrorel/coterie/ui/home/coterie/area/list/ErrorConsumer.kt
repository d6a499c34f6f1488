/*
 * Error handler for the topic move request that shows the server's error message as a toast and
 * ignores every other kind of throwable.
 */
package com.renrorel.coterie.ui.home.coterie.area.list

import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.functions.Consumer

object ErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        if (t is ServerThrowable) {
            ToastUtils.show(t.errorResponse.error.message)
        }
    }
}
