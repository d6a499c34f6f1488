/*
 * Callback that opens AreaListActivity for its id, launched from the handler's context, once a
 * coterie detail has been fetched.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity

internal class AreaListOpener(
    private val id: String, private val handler: DeeplinkHandler,
    private val openPreview: Boolean, private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // Nothing opens when the response carries no space; the space itself is not passed on,
        // only the id.
        if (coterieDetail.space != null) {
            AreaListActivity.start(handler.context as Activity, id)
        }
    }
}
