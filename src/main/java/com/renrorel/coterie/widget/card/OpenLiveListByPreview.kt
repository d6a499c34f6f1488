package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.home.coterie.live.LiveListActivity
import com.renrorel.coterie.utils.LogUtils

internal class OpenLiveListByPreview(
    private val identifier: String,
    private val handler: DeeplinkHandler,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: (() -> Unit)?
) : (CoterieDetailResponse) -> Unit {

    fun openLiveListByPreview(it: CoterieDetailResponse) {
        // Preview is a string. "all" or "top10" opens the live list, the literal "null" asks to join
        // first (the preview openCoterie opened, or the join prompt where it opened none), and a
        // missing space or any other value does nothing.
        when (it.space?.preview) {
            "all", "top10" -> {
                LiveListActivity
                    .start(handler.context as Activity, identifier)
            }
            "null" -> {
                if (!openPreview) LogUtils.log(handler.context, identifier)
            }
            else -> Unit
        }
    }

    override fun invoke(it: CoterieDetailResponse) = openLiveListByPreview(it)
}
