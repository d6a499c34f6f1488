/*
 * Consumer that takes any Void value, null included, and does nothing with it.
 */
package com.renrorel.coterie.widget.dialog

import io.reactivex.functions.Consumer

class NoOpVoidConsumerA : Consumer<Void> {
    override fun accept(t: Void?) {

    }
}
