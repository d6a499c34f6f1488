/*
 * Callback run with a fetched coterie detail; it opens CoterieDetailActivity with both strings of
 * its pair, first then second, from the handler's context.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity

/**
 * Open space activity.
 *
 */
internal class AllPreviewCoterieDetailOpener(
    private val pair: Pair<String, String>, private val handler: DeeplinkHandler,
    private val openPreview: Boolean, private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        coterieDetail.space?.let {
            // Only a space whose preview is exactly "all" opens the screen; a null space or any
            // other preview value leaves the call doing nothing.
            if (it.preview == "all") {
                CoterieDetailActivity.start(
                    handler.context as Activity, pair.first,
                    pair.second
                )
            }
        }
    }
}
