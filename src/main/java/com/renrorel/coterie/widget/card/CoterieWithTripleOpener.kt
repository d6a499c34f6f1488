/*
 * Callback that opens lesson detail through CourseNavigator with all three strings of its triple,
 * regardless of the fetched coterie detail.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.base.AppBaseActivity

internal class CoterieWithTripleOpener(
    private val triple: Triple<String, String, String>,
    private val handler: DeeplinkHandler,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // The triple is passed in its own order, first, second, third; the cast needs
        // handler.context to be an AppBaseActivity.
        CourseNavigator.navigateToLessonDetail(
            handler.context as AppBaseActivity, triple.first, triple.second, triple.third
        )
    }
}
