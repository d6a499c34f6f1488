/*
 * Maps any throwable to a new observable that emits the integer 1 and signals no completion; the
 * throwable is ignored.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import io.reactivex.functions.Function
import io.reactivex.Observable as r
import io.reactivex.ObservableOnSubscribe as t

object ErrorFallback : Function<Throwable, r<Any>> {
  override fun apply(o: Throwable): r<Any> {
    return fallbackOnError(o)
  }

  fun fallbackOnError(it: Throwable): r<Any> {
    return r.create(t { it.onNext(1) })
  }
}
