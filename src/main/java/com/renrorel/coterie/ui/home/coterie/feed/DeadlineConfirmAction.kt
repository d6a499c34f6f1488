/*
 * Callback that, when invoked, asks for the space members of the fragment's identifier through the
 * shared scheduler and loading transforms. Items and errors are ignored. Only on completion is the
 * user's deadline alert turned off and each SpannableString in adapter.a() handed to adapter.c().
 * The subscription is bound to the fragment.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.text.SpannableString
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.CoterieRequests as CoterieReq

class DeadlineConfirmAction(val fee: Coterie.Companion.Fee, val fragment: CoterieFragment, val response: CoterieDetailResponse) : () -> Unit {
    override fun invoke() {
        confirmDeadline()
    }

    private fun confirmDeadline() {
        CoterieReq.getSpaceMembers(fragment.identifier)
            .compose(RequestHelper.schedulers())
            .compose(RequestHelper.loadingTransform(fragment.identifier))
            .subscribe({ }, { }, {
                response.me?.deadline_alert = false
                // The matches are copied into their own list before c() is called on any of them.
                val doubleList = fragment.adapter.a().filter { it is SpannableString }.toList()

                doubleList.forEach {
                    fragment.adapter.c(it as SpannableString)
                }
            })
            .let {
                RequestHelper.bind(it, fragment)
            }
    }
}
