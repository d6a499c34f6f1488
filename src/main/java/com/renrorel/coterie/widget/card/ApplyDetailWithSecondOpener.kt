/*
 * Callback that opens ApplyDetailActivity whatever the fetched coterie detail holds, handing it
 * the second string of its pair.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.notify.ApplyDetailActivity

internal class ApplyDetailWithSecondOpener(
    private val arguments: Pair<String, String>, private val handler: DeeplinkHandler,
    private val openPreview: Boolean, private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // The first string of the pair is not used, and the handler's context has to be an
        // Activity, since the cast throws otherwise.
        ApplyDetailActivity.start(handler.context as Activity, arguments.second)
    }
}
