/*
 * Drops the sign-up Void items; the completion action does the real work.
 */
package com.renrorel.coterie.ui.home.coterie.live.viewModel

import io.reactivex.functions.Consumer

internal object SignUpVoidIgnorer : Consumer<Void> {
    override fun accept(t: Void?) {

    }
}
