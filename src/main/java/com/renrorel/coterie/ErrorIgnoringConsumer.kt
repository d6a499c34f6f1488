/*
 * Shared RxJava error Consumer that drops every Throwable it receives.
 */
package com.renrorel.coterie

import io.reactivex.functions.Consumer

object ErrorIgnoringConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // ignored
    }
}
