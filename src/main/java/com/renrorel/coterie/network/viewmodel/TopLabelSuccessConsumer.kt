/*
 * Adapts a Kotlin callback to RxJava's Consumer, so LabelViewModel.getTopLabel can pass each
 * LabelResponse straight to its caller.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.api.response.LabelResponse
import io.reactivex.functions.Consumer

internal class TopLabelSuccessConsumer(private val succeed: (LabelResponse) -> Unit) : Consumer<LabelResponse> {
    override fun accept(t: LabelResponse) {
        handleResponse(t)
    }
    
    private fun handleResponse(response: LabelResponse) {
        succeed(response)
    }
}
