package com.renrorel.coterie

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Values passed between screens by a key ("refreshWallet", "hasReadRule", "choose_country" …):
 * each observer of a key gets the values posted under it after it subscribed.
 */
object EventBus2 {

    private val subject = PublishSubject.create<Pair<String, Any>>().toSerialized()

    fun post(key: String, value: Any) = subject.onNext(key to value)

    @Suppress("UNCHECKED_CAST")
    fun <T> observe(key: String): Observable<T> = subject.filter { it.first == key }.map { it.second as T }
}
