/*
 * Error consumer for the sign-info request; it discards every failure without feedback.
 */
package com.renrorel.coterie.ui.home.coterie.live.viewModel

import io.reactivex.functions.Consumer

internal object SignInErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
