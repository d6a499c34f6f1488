/*
 * Callable that takes a coterie detail response and hands the response's space to the handler's
 * parseSubject, along with the stored arguments and follow-up callback.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.utils.ParseSubject

internal class DispatchSpaceIfMember(
        private val arguments: ParseSubject,
        private val handler: DeeplinkHandler,
        private val openPreview: Boolean,
        private val afterDeeplinkGoDo: (() -> Unit)?
) : (CoterieDetailResponse) -> Unit {

    fun dispatchSpaceIfMember(coterieDetail: CoterieDetailResponse) {
        // If me or space is null, parseSubject is never called, so the follow-up callback, which
        // only reaches parseSubject, does not run.
        coterieDetail.me?.run {
            coterieDetail.space?.let { space ->
                handler.parseSubject(arguments, space, afterDeeplinkGoDo)
            }
        }
    }

    override fun invoke(coterieDetail: CoterieDetailResponse) = dispatchSpaceIfMember(coterieDetail)
}
