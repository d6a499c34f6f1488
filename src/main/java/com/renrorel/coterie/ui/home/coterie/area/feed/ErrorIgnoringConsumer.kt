/*
 * Swallows every Throwable it receives, so failed streams end silently.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import io.reactivex.functions.Consumer

object ErrorIgnoringConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
