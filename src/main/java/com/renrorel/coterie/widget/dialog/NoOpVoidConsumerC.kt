/*
 * Consumer that takes any Void value, null included, and does nothing with it.
 */
package com.renrorel.coterie.widget.dialog

import io.reactivex.functions.Consumer

class NoOpVoidConsumerC : Consumer<Void> {
    override fun accept(t: Void?) {

    }
}
