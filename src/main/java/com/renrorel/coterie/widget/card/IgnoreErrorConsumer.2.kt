package com.renrorel.coterie.widget.card

import io.reactivex.functions.Consumer

/**
 * Accepts every error and drops it, so failures end silently.
 */
private object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
}
