/*
 * Loads notifications and marks them read through NotifyRepository, passing its LiveData through
 * to the UI.
 */
package com.renrorel.coterie

import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.bindCompositeDisposable
import com.renrorel.coterie.ui.notify.NotifyRepository
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class NotificationViewModel : BaseViewModel2() {

    private val notifyRepository = NotifyRepository()

    val notificationLiveData = notifyRepository.getNotificationLiveData()
    val loadingLiveData = notifyRepository.getLoadingLiveData()

    fun loadNotifications(identifier: String?, type: String, page: String) {
        // Bound to this view model, unlike the subscription made by markNotificationRead.
        notifyRepository.loadNotifications(identifier, type, page).bindCompositeDisposable(this)
    }

    fun markNotificationRead(notifyID: String, succeed: () -> Unit): Disposable {
        // The Disposable is returned unbound, so the caller must dispose it. succeed runs only
        // when the stream completes, while emitted values and errors are ignored.
        return notifyRepository.markNotifyRead(notifyID).subscribe(
            ReadSuccessConsumer,
            ReadErrorConsumer,
            ReadCompleteAction(
                succeed
            )
        )
    }


    /**
     * Receives the emitted value and does nothing with it.
     */
    object ReadSuccessConsumer : Consumer<Void> {
        override fun accept(readResponse: Void?) {
            handleSuccess(readResponse)
        }

        private fun handleSuccess(readResponse: Void?) {}
    }

    /**
     * Wraps the caller's callback so that it runs on completion.
     */
    class ReadCompleteAction(val succeed: () -> Unit) : Action {
        override fun run() {
            succeed.invoke()
        }
    }

    object ReadErrorConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            handleError(error)
        }

        private fun handleError(e: Throwable) {
        }
    }

}
