/*
 * Consumer that takes any error, null included, and does nothing with it.
 */
package com.renrorel.coterie.widget.dialog

import io.reactivex.functions.Consumer

class NoOpThrowableConsumerC : Consumer<Throwable> {
    override fun accept(t: Throwable?) {

    }
}
