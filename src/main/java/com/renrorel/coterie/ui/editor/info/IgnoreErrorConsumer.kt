/*
 * Error handler that drops every Throwable it receives and takes no action.
 */
package com.renrorel.coterie.ui.editor.info

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
    }
}
