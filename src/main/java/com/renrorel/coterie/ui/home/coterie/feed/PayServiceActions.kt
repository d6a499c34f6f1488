package com.renrorel.coterie.ui.home.coterie.feed

import io.reactivex.ObservableEmitter

// The answers of the paid-space service dialogs: true keeps paying, false gives it up.

/** First dialog: continue the paid service. */
class PayContinueAction(private val emitter: ObservableEmitter<Boolean>) : () -> Unit {
    override fun invoke() = emitter.onNext(true)
}

/** First dialog: stop the paid service (asked once more). */
class PayStopAction(private val emitter: ObservableEmitter<Boolean>) : () -> Unit {
    override fun invoke() = emitter.onNext(false)
}

/** Second dialog: stopping confirmed. */
class PayConfirmAction(private val emitter: ObservableEmitter<Boolean>) : () -> Unit {
    override fun invoke() = emitter.onNext(false)
}
