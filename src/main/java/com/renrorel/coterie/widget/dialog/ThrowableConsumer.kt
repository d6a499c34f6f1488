/*
 * Swallows every Throwable passed in, null included, and does nothing with it.
 */
package com.renrorel.coterie.widget.dialog

import io.reactivex.functions.Consumer

/**
 * 普通异常
 */
object ThrowableConsumer : Consumer<Throwable?> {
    override fun accept(e: Throwable?) {

    }
}
