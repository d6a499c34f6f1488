/*
 * Callback that, once a coterie detail arrives, opens CoterieDetailActivity with its pair's first
 * and second strings, launched from the handler's context.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity

/**
 * Open space activity.
 *
 */
internal class CoterieDetailOpener(
    private val pair: Pair<String, String>, private val handler: DeeplinkHandler,
    private val openPreview: Boolean, private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // Unlike the preview-gated opener, any non-null space is enough here; a null space skips
        // navigation, and handler.context must be an Activity or the cast throws.
        if (coterieDetail.space != null) {
            CoterieDetailActivity.start(
                handler.context as Activity, pair.first,
                pair.second
            )
        }
    }
}
