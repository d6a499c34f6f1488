/*
 * Ties RxJava subscriptions to an Android lifecycle. A shared map keyed by a hash-code string
 * hands out one observer per key, and callers add their Disposables to it. When the registered
 * lifecycle reaches ON_DESTROY, all collected subscriptions are disposed together. Destroying an
 * observer does not remove its map entry; only removeObserver does.
 */
package com.renrorel.coterie.network

import android.util.ArrayMap

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.renrorel.coterie.utils.LogUtils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class RxLifeCycleObserver : LifecycleObserver {

    companion object {

        private val observers: ArrayMap<String, RxLifeCycleObserver> = ArrayMap()

        fun obtainObserver(clazz: Class<*>, hashCode: String): RxLifeCycleObserver {
            LogUtils.log("RxLifeCycleObserver", "clazz.name = ${clazz.simpleName},clazz.hashcode= $hashCode")
            // The lock is the shared map, so all calls are serialized against each other.
            synchronized(observers) {
                // Repeated calls with the same key return the same instance, so its disposables
                // build up across callers.
                if (observers[hashCode] == null) {
                    observers[hashCode] = RxLifeCycleObserver()
                }
                // The stored observer for the key is returned while the lock is held.
                return observers[hashCode] ?: RxLifeCycleObserver()
            }
        }

        fun removeObserver(hashCode: String) {
            LogUtils.log("RxLifeCycleObserver", "hashcode= $hashCode")
            synchronized(observers) {
                observers.remove(hashCode)
            }
        }

    }

    private val disposables: CompositeDisposable = CompositeDisposable()

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        LogUtils.log("RxLifeCycleObserver"," onDestroy ${disposables.size()}======")
        // After dispose the composite cannot be reused: a later addDisposable on this observer
        // disposes the added item at once.
        if (!disposables.isDisposed)
            disposables.dispose()

    }


}
