/*
 * Error handler that logs the throwable's message through LogUtils.log under the tag "Rxjava2.0".
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

internal object LogErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        LogUtils.log("Rxjava2.0", e.message.toString())
    }
}
