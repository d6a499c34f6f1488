/*
 * Loads a paged chat assistant list through NotificationRequests and publishes the results into
 * LiveData that the repository owns, so a view model can expose those same objects. Each
 * getResponse call starts one request and hands its Disposable back to the caller.
 */
package com.renrorel.coterie

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.handleResponse
import com.renrorel.coterie.network.req.NotificationRequests
import com.renrorel.coterie.ui.home.coterie.notices.ChatAssistantList
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein as b

class ChatAssistantRepository : KodeinAware {

    /**
     * Kodein container taken from MyApp.instance through the closestKodein delegate imported as b.
     */
    override val kodein: Kodein by b(MyApp.instance)

    private val chatAssistantsLiveData = MutableLiveData<ChatAssistantList>()
    fun getChatAssistants(): MutableLiveData<ChatAssistantList> = chatAssistantsLiveData
    private var loadingLiveData = MutableLiveData<Boolean>()
    fun getLoading(): MutableLiveData<Boolean> = loadingLiveData

    /**
     * Results are posted with postValue, so the subscriber callbacks may run on any thread.
     */
    fun getResponse(identifier: String, page: String, per_page: String): Disposable {
        return NotificationRequests.getChatAssistants(identifier, page, per_page)
            .compose(applySchedulers())
            .compose(handleResponse())
            .subscribe(
                Consumer<ChatAssistantList> { getChatAssistants().postValue(it) },
                Consumer<Throwable> { loadingLiveData.postValue(true) }
            )
    }
}
