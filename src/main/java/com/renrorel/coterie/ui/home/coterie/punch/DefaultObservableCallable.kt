/*
 * Supplies, as a Callable, a new observable that emits the integer 2 to each subscriber and
 * signals no completion.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import io.reactivex.Observable as r
import io.reactivex.ObservableOnSubscribe as t

import java.util.concurrent.Callable

object DefaultObservableCallable : Callable<r<Any>> {
  override fun call(): r<Any> {
    return createDefaultObservable()
  }

  fun createDefaultObservable(): r<Any> {
    return r.create(t { it.onNext(2) })
  }
}
