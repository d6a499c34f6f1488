/*
 * Fetches one page of join-space data and reports the outcome through two LiveData fields, which
 * JoinSpaceViewModel exposes to the UI.
 */
package com.renrorel.coterie

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.api.response.JoinSpaceResponse
import com.renrorel.coterie.network.handleErrors
import com.renrorel.coterie.network.req.NotificationRequests
import com.renrorel.coterie.network.schedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

class JoinSpaceRepository : KodeinAware {
    override val kodein by closestKodein(MyApp.instance)

    val responseLiveData = MutableLiveData<JoinSpaceResponse>()
    val loadingLiveData = MutableLiveData<Boolean>()

    /**
     * Results are posted, not set, so they may come from any thread. A success posts the response,
     * while any error posts true to loadingLiveData. The caller owns the returned Disposable.
     */
    fun getResponse(identifier: String, page: String, per_page: String): Disposable = NotificationRequests.getJoinSpaces(identifier, page, per_page)
            .compose(schedulers()).compose(handleErrors(identifier)).subscribe(Consumer<Any> {
                responseLiveData.postValue(it as JoinSpaceResponse)
            }, Consumer<Throwable> {
                loadingLiveData.postValue(true)
            })
}
