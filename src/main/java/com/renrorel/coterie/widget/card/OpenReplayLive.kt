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
        // The response is not read. The pair supplies the ids, first as cid and second as id. The
        // context must be an AppCompatActivity.
        ReplayLiveActivity.start4(
            context = handler.context as AppCompatActivity,
            cid = it.first, id = it.second
        )
    }

    override fun invoke(coterieDetail: CoterieDetailResponse) = openReplayLive(coterieDetail)
}
