/*
 * Serves as a shared RxJava error consumer that can be passed directly to subscribe, as the
 * activity fetch does.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.functions.Consumer

// Shows server error messages, except for the "-1" and permission codes.
internal object CommonErrorHandler : Consumer<Throwable> {
    private fun handleError(it: Throwable) {
        // Throwables other than ServerThrowable pass through silently.
        if (it is ServerThrowable) {
            if (it.response.error.code != "-1" && it.response.error.code != "no_permission") {
                ToastUtils.show(it.response.error.message)
            }
        }
    }

    /**
     * RxJava calls accept, which only delegates.
     */
    override fun accept(t: Throwable) {
        handleError(t)
    }
}
