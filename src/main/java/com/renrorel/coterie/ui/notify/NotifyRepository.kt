/*
 * Loads pages of notifications and marks single notifications read through NotificationApi, which
 * is resolved lazily from the app's Kodein container. loadNotifications does not return data. A
 * result is posted to notificationLiveData, a failure posts true to loadingLiveData, and observers
 * read both through the two getters. markNotifyRead instead returns its request for the caller to
 * subscribe to.
 */
package com.renrorel.coterie.ui.notify

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.response.NotificationResponse
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.NotificationRequests
import com.renrorel.coterie.network.service.NotificationApi
import com.renrorel.coterie.network.api.jsonToRequestBodyWith
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class NotifyRepository : KodeinAware {

    override val kodein by closestKodein(MyApp.instance)

    private val notificationApi by instance<NotificationApi>()

    private val notificationLiveData = MutableLiveData<NotificationResponse>()

    private var loadingLiveData = MutableLiveData<Boolean>()

    fun getNotificationLiveData() = notificationLiveData

    fun getLoadingLiveData() = loadingLiveData

    /**
     * Page size is fixed at 20. The caller keeps the returned Disposable to cancel the request.
     * postValue lets the result be delivered from a non-main thread.
     */
    fun loadNotifications(id: String?, type: String, page: String): Disposable {
        return NotificationRequests.getNotifications(
            id, type, page, 20
        )
            .compose(RequestHelper.schedulers())
            .compose(RequestHelper.applyErrorHandler())
            .subscribe(
                {
                    notificationLiveData.postValue(it)
                },
                {
                    // Only a failure posts to loadingLiveData. A success never changes it.
                    loadingLiveData.postValue(true)
                }
            )
    }

    /**
     * Sends the JSON body {"id": notifyID} to deleteNotification. The request is returned without
     * subscribing to it.
     */
    fun markNotifyRead(notifyID: String): Observable<Void> {
        return RequestHelper.schedule(
            notificationApi.deleteNotification(
                jsonToRequestBodyWith(
                    JsonObject()
                ) {
                    addProperty("id", notifyID)
                }
            )
        )
            .compose(RequestHelper.applyErrorHandler())
    }
}
