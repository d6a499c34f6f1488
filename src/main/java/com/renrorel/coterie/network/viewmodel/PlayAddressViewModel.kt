/*
 * Loads a play address through PlayInfoRepository and delivers it to a callback only when the
 * request succeeds.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.model.PlayAddressResponse
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.repository.PlayInfoRepository
import io.reactivex.disposables.Disposable

class PlayAddressViewModel : BaseViewModel2() {
    private val repository = PlayInfoRepository()
    
    fun loadPlayAddress(id: String, succeed: (PlayAddressResponse) -> Unit): Disposable {
        // This Disposable is returned and is not registered with RequestHelper, so disposing it is
        // up to the caller.
        return repository.fetchPlayAddress(id)
                .subscribe(PlayAddressSuccessConsumer(succeed), PlayAddressErrorConsumer())
    }
    
}
