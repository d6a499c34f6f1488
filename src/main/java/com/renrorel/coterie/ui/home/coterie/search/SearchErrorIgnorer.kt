/*
 * Error consumer for the search run on text changes; it discards every throwable it receives.
 */
package com.renrorel.coterie.ui.home.coterie.search

import io.reactivex.functions.Consumer

internal object SearchErrorIgnorer : Consumer<Throwable> {

    override fun accept(it: Throwable) = Unit
}
