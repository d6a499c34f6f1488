/*
 * Fragment base whose disposables are cleared with each view and disposed with the fragment.
 */
package com.renrorel.coterie.ui.base

import io.reactivex.disposables.CompositeDisposable

abstract class RxFragment: AppBaseFragment() {

    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        // Clear disposes the current items but leaves the container usable for the next view.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Dispose is final; anything added afterwards is disposed immediately.
        disposables.dispose()
        super.onDestroy()
    }
}
