/*
 * Activity base that owns a CompositeDisposable and disposes it on destroy.
 */
package com.renrorel.coterie.ui.base

import io.reactivex.disposables.CompositeDisposable

abstract class RxActivity: AppBaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onDestroy() {
        // After dispose, any item added later to the container is disposed at once.
        disposables.dispose()
        super.onDestroy()
    }
}
