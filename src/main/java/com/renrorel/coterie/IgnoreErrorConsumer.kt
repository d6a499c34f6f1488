/*
 * Consumer that discards every Throwable it receives, leaving errors unhandled.
 */
package com.renrorel.coterie

import io.reactivex.functions.Consumer

// 忽略错误
object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
}
