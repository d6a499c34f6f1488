/*
 * Accepts an error, casts it to Throwable and discards it, so the error ends here.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Any> {
  override fun accept(t: Any) {
    onIgnoredError(t as Throwable)
  }

  fun onIgnoredError(it: Throwable) {
  }
}
