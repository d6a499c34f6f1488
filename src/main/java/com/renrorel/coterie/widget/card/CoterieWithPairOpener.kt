/*
 * Callback that opens course detail through CourseNavigator using the pair's first and second
 * strings, whatever the fetched coterie detail contains.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.base.AppBaseActivity

internal class CoterieWithPairOpener(
    private val pair: Pair<String, String>,
    private val handler: DeeplinkHandler,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // The space is not checked, and handler.context must be an AppBaseActivity, or the cast
        // throws ClassCastException.
        CourseNavigator.navigateToCourseDetail(handler.context as AppBaseActivity, pair.first, pair.second)
    }
}
