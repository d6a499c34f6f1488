/*
 * Error handler that logs the throwable's message through LogUtils.e; a null message is logged as
 * the text "null".
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

internal object LogErrorConsumerB : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        LogUtils.e("Rxjava2.0", e.message.toString())
    }
}
