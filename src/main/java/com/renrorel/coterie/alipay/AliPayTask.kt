package com.renrorel.coterie.alipay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.renrorel.coterie.pay.PayCallback
import java.lang.ref.WeakReference

/**
 * Stand-in for the Alipay payment SDK, which can't be had here: a payment is never made and every
 * order answers unpaid (onFailure with [UNPAID]) on the main thread. Only a test's own call may
 * set [paidForTest] to answer paid.
 */
class AliPayTask(private val context: WeakReference<out Activity?>, private val orderStr: String,
                 private val callback: PayCallback) {

    fun pay() {
        Handler(Looper.getMainLooper()).post {
            if (context.get() == null) return@post
            if (paidForTest) callback.onSuccess() else callback.onFailure(UNPAID)
        }
    }

    companion object {
        /** Alipay's "order not paid" result status. */
        const val UNPAID = 4000

        @JvmStatic
        var paidForTest = false
    }
}
