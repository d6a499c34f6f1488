/*
 * Adapts a Kotlin callback to RxJava's Consumer, so PlayAddressViewModel can pass each
 * PlayAddressResponse straight to its caller.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.model.PlayAddressResponse
import io.reactivex.functions.Consumer

internal class PlayAddressSuccessConsumer(private val succeed: (PlayAddressResponse) -> Unit):Consumer<PlayAddressResponse> {
    override fun accept(t: PlayAddressResponse) {
        handleResponse(t)
    }
    
    private fun handleResponse(response: PlayAddressResponse) {
        succeed(response)
    }
}
