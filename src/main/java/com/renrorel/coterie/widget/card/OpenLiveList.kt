/*
 * Callable that ignores the response and starts the live list screen for the identifier given at
 * construction. The handler's context must be an Activity, or the cast throws ClassCastException.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.home.coterie.live.LiveListActivity

internal class OpenLiveList(
        private val identifier: String,
        private val handler: DeeplinkHandler,
        private val openPreview: Boolean,
        private val afterDeeplinkGoDo: (() -> Unit)?
) : (CoterieDetailResponse) -> Unit {

    fun openLiveList(it: CoterieDetailResponse) = LiveListActivity
            .start(handler.context as Activity, identifier)

    override fun invoke(it: CoterieDetailResponse) = openLiveList(it)
}
