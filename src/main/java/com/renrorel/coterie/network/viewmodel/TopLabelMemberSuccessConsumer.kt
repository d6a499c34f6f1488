/*
 * Adapts a Kotlin callback to RxJava's Consumer, so LabelViewModel.getTopLabelMembers can pass
 * each RoleMemberResponse straight to its caller.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.api.response.RoleMemberResponse
import io.reactivex.functions.Consumer

internal class TopLabelMemberSuccessConsumer(private val succeed: (RoleMemberResponse) -> Unit) : Consumer<RoleMemberResponse> {
    override fun accept(t: RoleMemberResponse) {
        handleResponse(t)
    }
    
    private fun handleResponse(response: RoleMemberResponse) {
        succeed(response)
    }
}
