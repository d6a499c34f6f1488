package com.renrorel.coterie.ui.home.coterie.punch

import io.reactivex.r
import io.reactivex.t

import java.util.concurrent.Callable

object DefaultObservableCallable : Callable<r<Any>> {
  override fun call(): r<Any> {
    return createDefaultObservable()
  }

  /**
   * Passes the constant 2, which differs from the 1 used by ErrorFallback.
   */
  fun createDefaultObservable(): r<Any> {
    return r.a(t { it.a(2) })
  }
}
