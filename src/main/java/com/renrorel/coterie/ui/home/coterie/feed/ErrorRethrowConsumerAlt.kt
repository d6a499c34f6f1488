/*
 * Rethrows a received error as an IllegalStateException; only the message text is kept, and the
 * original error is not attached as its cause.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import io.reactivex.functions.Consumer

internal object ErrorRethrowConsumerAlt : Consumer<Any> {
  override fun accept(t: Any) {
    onAltRethrowError(t as Throwable)
  }

  fun onAltRethrowError(it: Throwable) {
    throw IllegalStateException("${it.message}")
  }
}
