/*
 * Discards its argument; the cast to Void? succeeds only for null.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import io.reactivex.functions.Consumer

internal object VoidResultConsumer : Consumer<Any> {
  override fun accept(t: Any) {
    onVoidResult(t as Void?)
  }

  fun onVoidResult(it: Void?) {
  }
}
