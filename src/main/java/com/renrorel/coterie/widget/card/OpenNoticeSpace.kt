/*
 * Callable that opens the new home screen for the response's space, started from the given
 * activity, with a notice type taken from the pair's second value.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.im.presentation.event.NewNoticeType

internal class OpenNoticeSpace(
    private val act: Activity,
    private val it: Pair<String, String>,
    private val handler: DeeplinkHandler,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: (() -> Unit)?
) : (CoterieDetailResponse) -> Unit {

    fun openNoticeSpace(coterieDetail: CoterieDetailResponse) {
        // Inside let, the bare it is the space, while this.it is the pair field; a null space
        // opens nothing.
        coterieDetail.space?.let {
            // valueOf throws IllegalArgumentException when the pair's second value names no
            // NewNoticeType constant.
            NewHomeActivity.start(
                activity = act, space = it,
                noticeType = NewNoticeType.valueOf(this.it.second),
                isFromDeepLink = true
            )
        }
    }

    override fun invoke(coterieDetail: CoterieDetailResponse) = openNoticeSpace(coterieDetail)
}
