/*
 * RxJava consumer for Void values that ignores whatever it receives.
 */
package com.renrorel.coterie.widget

import io.reactivex.functions.Consumer

internal object VoidConsumer : Consumer<Void> {
    override fun accept(t: Void?) {}
}
