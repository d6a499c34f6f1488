package com.renrorel.coterie.ui.home.coterie.feed

import io.reactivex.functions.Consumer

/**
 * Used as an RxJava error handler; every error is dropped without logging.
 */
internal object NoOpErrorConsumer : Consumer<Any> {
  override fun accept(t: Any) {
    onError(t as Throwable)
  }

  fun onError(throwable: Throwable) {
  }
}
