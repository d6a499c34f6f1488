package com.renrorel.coterie.widget.card

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.home.coterie.live.ReplayLiveActivity

internal class OpenReplayLive(
    private val it: Pair<String, String>,
    private val handler: DeeplinkHandler,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: (() -> Unit)?
) : (CoterieDetailResponse) -> Unit {

    fun openReplayLive(coterieDetail: CoterieDetailResponse) {
        // The response is not read. The pair supplies the ids, first the space and second the live. The
        // context must be an AppCompatActivity.
        ReplayLiveActivity.start4(
            activity = handler.context as AppCompatActivity,
            identifier = it.first, liveID = it.second
        )
    }

    override fun invoke(coterieDetail: CoterieDetailResponse) = openReplayLive(coterieDetail)
}
