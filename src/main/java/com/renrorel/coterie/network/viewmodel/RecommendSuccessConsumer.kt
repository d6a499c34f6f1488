/*
 * Adapts a Kotlin callback to RxJava's Consumer, so RecommendViewModel can pass each
 * SpaceListResponse straight to the caller's block.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.api.response.SpaceListResponse
import io.reactivex.functions.Consumer

internal class RecommendSuccessConsumer(private val block: (SpaceListResponse) -> Unit) :Consumer<SpaceListResponse> {
    override fun accept(t: SpaceListResponse) {
        handleResponse(t)
    }
    
    private fun handleResponse(response: SpaceListResponse) {
        block(response)
    }
}
