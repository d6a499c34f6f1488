package com.renrorel.coterie.network

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** A ViewModel whose requests (handed in through RequestHelper) are disposed when it is cleared. */
open class BaseViewModel2 : ViewModel() {

    private val disposables = CompositeDisposable()

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    /** The subscription lasts as long as this view model. */
    protected fun Disposable.addTo() = addDisposable(this)

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}
