/*
 * An error consumer whose handler does nothing. IGNORE is one shared instance for subscriptions
 * that drop their errors.
 */
package com.renrorel.coterie.ui.im.holder

import io.reactivex.functions.Consumer

internal class JoinErrorConsumer : Consumer<Throwable> {
    companion object {
        @JvmField
        val IGNORE = JoinErrorConsumer()
    }

    override fun accept(t: Throwable?) {
        handleError(t)
    }

    fun handleError(e: Throwable?) {}
}
