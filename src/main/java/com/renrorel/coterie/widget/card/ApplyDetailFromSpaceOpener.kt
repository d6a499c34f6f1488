/*
 * Callback that ignores the fetched coterie detail and always opens ApplyDetailActivity from the
 * handler's context, passing only the second string of its pair.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.notify.ApplyDetailActivity

internal class ApplyDetailFromSpaceOpener(
    private val arguments: Pair<String, String>, private val handler: DeeplinkHandler,
    private val openPreview: Boolean, private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // The space in the response is not checked here, and handler.context must be an Activity
        // or the cast throws ClassCastException.
        ApplyDetailActivity.start(handler.context as Activity, arguments.second)
    }
}
