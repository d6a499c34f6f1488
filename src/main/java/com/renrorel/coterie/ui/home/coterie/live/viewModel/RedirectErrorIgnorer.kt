/*
 * Error consumer for the live-card redirect request; it discards every failure.
 */
package com.renrorel.coterie.ui.home.coterie.live.viewModel

import io.reactivex.functions.Consumer

internal object RedirectErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
