/*
 * Callback that opens NewHomeActivity on the fetched space, flagged as a deep link, with the
 * pair's second string passed as the space id.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.api.response.CoterieDetailResponse

/**
 * Open space activity.
 *
 */
internal class SpaceInHomeWithSecondOpener(
    private val pair: Pair<String, String>, private val handler: DeeplinkHandler,
    private val openPreview: Boolean, private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        coterieDetail.space?.let {
            // Differs from SpaceInHomeOpener by sending spaceId rather than courseId and not
            // setting focusNewCourse; a null space opens nothing.
            NewHomeActivity.start(
                handler.context as Activity,
                it,
                isFromDeepLink = true,
                spaceId = pair.second
            )
        }
    }
}
