/*
 * Wraps a Subject in a new observable that emits that Subject once per subscription and signals no
 * completion or error.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.model.Subject

import io.reactivex.functions.Function
import io.reactivex.Observable as r
import io.reactivex.ObservableOnSubscribe as t

object SubjectToObservable : Function<Subject, r<Any>> {
  override fun apply(o: Subject): r<Any> {
    return toObservable(o)
  }

  fun toObservable(sub: Subject): r<Any> {
    return r.create(t {
      it.onNext(sub)
    })
  }
}
