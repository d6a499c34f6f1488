/*
 * Accepts a Void value, null included, and ignores it.
 */
package com.renrorel.coterie.widget.dialog

import io.reactivex.functions.Consumer

object VoidConsumer : Consumer<Void?> {
    override fun accept(v: Void?) {
    }
}
