/*
 * Adapts a no-argument callback to RxJava's Consumer for LabelViewModel.updateTopLabelRole. The
 * BaseResponse only triggers the callback, and its contents are not read.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.ui.base.BaseResponse
import io.reactivex.functions.Consumer

internal class TopLabelRoleSuccessConsumer(private val succeed: () -> Unit) : Consumer<BaseResponse> {
    override fun accept(t: BaseResponse) {
        handleResponse(t)
    }
    
    private fun handleResponse(response: BaseResponse) {
        succeed()
    }
}
