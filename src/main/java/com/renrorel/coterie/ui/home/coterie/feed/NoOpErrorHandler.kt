/*
 * Rx error consumer whose handling ignores every Throwable, with no logging.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import io.reactivex.functions.Consumer

object NoOpErrorHandler : Consumer<Throwable> {
  override fun accept(error: Throwable) {
    ignoreError(error)
  }

  fun ignoreError(error: Throwable) {

  }
}
