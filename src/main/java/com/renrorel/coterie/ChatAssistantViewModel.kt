/*
 * View model that forwards chat assistant loading to its own ChatAssistantRepository and
 * re-exposes that repository's LiveData objects unchanged.
 */
package com.renrorel.coterie

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.addDisposable
import com.renrorel.coterie.ui.home.coterie.notices.ChatAssistantList

class ChatAssistantViewModel : BaseViewModel2() {

    private val repository = ChatAssistantRepository()

    /**
     * Same instance the repository posts to, so observers here see each loaded page.
     */
    private val chatAssistants: MutableLiveData<ChatAssistantList> = repository.getChatAssistants()
    fun getChatAssistants(): MutableLiveData<ChatAssistantList> {
        return chatAssistants
    }

    private var loading: MutableLiveData<Boolean> = repository.getLoading()
    fun getLoading(): MutableLiveData<Boolean> {
        return loading
    }

    fun loadChatAssistants(identifier: String, page: String, per_page: String) {
        val disposable = repository.getResponse(identifier, page, per_page)
        // The subscription goes to addDisposable together with this view model instead of being
        // held here.
        addDisposable(disposable, this)
    }
}
