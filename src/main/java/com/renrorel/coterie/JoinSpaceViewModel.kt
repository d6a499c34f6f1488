/*
 * Forwards join-space requests to its own repository and binds each returned subscription to this
 * view model.
 */
package com.renrorel.coterie

import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.bindCompositeDisposable

class JoinSpaceViewModel : BaseViewModel2() {

    private val repository = JoinSpaceRepository()

    val response = repository.responseLiveData
    val loading = repository.loadingLiveData

    fun requestJoinSpace(identifier: String, page: String, per_page: String) =
            repository.getResponse(identifier, page, per_page).bindCompositeDisposable(this)
}
