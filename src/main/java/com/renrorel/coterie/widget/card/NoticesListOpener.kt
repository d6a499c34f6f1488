/*
 * Callback that opens NoticesListActivity with both strings of its pair, first then second, once a
 * coterie detail with a space arrives.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.home.coterie.notices.NoticesListActivity

internal class NoticesListOpener(
    private val pair: Pair<String, String>, private val handler: DeeplinkHandler,
    private val openPreview: Boolean, private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // A null space skips navigation entirely, and handler.context must be an Activity, or the
        // cast throws ClassCastException.
        if (coterieDetail.space != null) {
            NoticesListActivity.start(
                handler.context as Activity,
                pair.first,
                pair.second
            )
        }
    }
}
