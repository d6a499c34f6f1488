/*
 * Turns any error it receives into an IllegalStateException that carries only the original
 * message, then throws it.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import io.reactivex.functions.Consumer

internal object ErrorRethrowConsumer : Consumer<Any> {
  override fun accept(t: Any) {
    onRethrowError(t as Throwable)
  }

  fun onRethrowError(it: Throwable) {
    throw IllegalStateException("${it.message}")
  }
}
