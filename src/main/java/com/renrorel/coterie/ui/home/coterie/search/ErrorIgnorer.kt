/*
 * Rx error consumer that accepts any throwable and does nothing with it.
 */
package com.renrorel.coterie.ui.home.coterie.search

import io.reactivex.functions.Consumer

internal object ErrorIgnorer : Consumer<Throwable> {

    override fun accept(it: Throwable) = Unit
}
