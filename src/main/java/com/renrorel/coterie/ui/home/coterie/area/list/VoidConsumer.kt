/*
 * No-op handler for emitted items of requests whose values are not used.
 */
package com.renrorel.coterie.ui.home.coterie.area.list

import io.reactivex.functions.Consumer

object VoidConsumer : Consumer<Void> {
    override fun accept(p0: Void?) {
    }
}
