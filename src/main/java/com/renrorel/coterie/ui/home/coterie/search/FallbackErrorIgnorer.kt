/*
 * Error consumer for the pull-to-refresh search; it discards every throwable it receives.
 */
package com.renrorel.coterie.ui.home.coterie.search

import io.reactivex.functions.Consumer

internal object FallbackErrorIgnorer : Consumer<Throwable> {

    override fun accept(it: Throwable) = Unit
}
