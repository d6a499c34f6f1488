/*
 * Error consumer for the live-access request that discards every failure.
 */
package com.renrorel.coterie.ui.home.coterie.live.viewModel

import io.reactivex.functions.Consumer

internal object AccessErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
