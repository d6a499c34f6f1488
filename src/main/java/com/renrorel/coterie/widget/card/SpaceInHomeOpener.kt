/*
 * Callback that opens NewHomeActivity on the fetched space, marked as coming from a deep link,
 * with the pair's second string as the course id and focusNewCourse set.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.api.response.CoterieDetailResponse

/**
 * Open space activity.
 *
 */
internal class SpaceInHomeOpener(
    private val pair: Pair<String, String>, private val handler: DeeplinkHandler,
    private val openPreview: Boolean, private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        coterieDetail.space?.let {
            // A null space means nothing opens; the pair's first string is not passed, and
            // handler.context must be an Activity, or the cast throws.
            NewHomeActivity.start(
                handler.context as Activity,
                it,
                isFromDeepLink = true,
                courseId = pair.second,
                focusNewCourse = true
            )
        }
    }
}
