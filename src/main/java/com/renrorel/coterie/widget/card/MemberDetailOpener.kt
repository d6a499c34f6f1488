/*
 * Callback that opens MemberDetailActivity for its id from the handler's context, after a coterie
 * detail has been fetched.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity

internal class MemberDetailOpener(
    private val id: String, private val handler: DeeplinkHandler,
    private val openPreview: Boolean, private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // A response without a space opens nothing; the space object itself is not used, only its
        // presence.
        if (coterieDetail.space != null) {
            MemberDetailActivity.start(handler.context as Activity, id)
        }
    }
}
