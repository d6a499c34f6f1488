/*
 * Callback that opens CreateLiveActivity with the pair's first and second strings as soon as any
 * coterie detail is delivered.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.browser.CreateLiveActivity

internal class CreateLiveOpener(
    private val pair: Pair<String, String>,
    private val handler: DeeplinkHandler,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // No space check is made, and handler.context must be an Activity, or the cast throws
        // ClassCastException.
        CreateLiveActivity.start(
            handler.context as Activity, pair.first, pair.second
        )
    }
}
