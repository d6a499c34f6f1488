/*
 * Error consumer for footer-triggered page loads; it discards every throwable it receives.
 */
package com.renrorel.coterie.ui.home.coterie.search

import io.reactivex.functions.Consumer

internal object RefreshErrorIgnorer : Consumer<Throwable> {

    override fun accept(it: Throwable) = Unit
}
