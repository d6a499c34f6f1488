package com.renrorel.coterie.ui.home.coterie.feed

import io.reactivex.functions.Consumer

/** The space's membership was renewed: its home loads again, the pay notice going with the new expiry. */
class RenewSuccessConsumer(private val fragment: CoterieFragment) : Consumer<Any?> {
    override fun accept(t: Any?) {
        fragment.loadContent(true)
    }
}
