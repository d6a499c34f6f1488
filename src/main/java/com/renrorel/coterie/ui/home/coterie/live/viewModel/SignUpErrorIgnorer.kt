/*
 * Error consumer for the live sign-up request, discarding every failure.
 */
package com.renrorel.coterie.ui.home.coterie.live.viewModel

import io.reactivex.functions.Consumer

internal object SignUpErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
