/*
 * Callable that ignores the coterie detail response and opens the goods detail page through
 * CourseNavigator, passing the pair's second value before its first.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.CourseNavigator

internal class OpenAppPage(
    private val it: Pair<String, String>,
    private val handler: DeeplinkHandler,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: (() -> Unit)?
) : (CoterieDetailResponse) -> Unit {

    fun openAppPage(coterieDetail: CoterieDetailResponse) {
        // The handler's context must be an AppBaseActivity, or the cast throws ClassCastException.
        CourseNavigator
            .navigateToGoodsDetail(
                handler.context as AppBaseActivity,
                it.second, it.first
            )
    }

    override fun invoke(coterieDetail: CoterieDetailResponse) = openAppPage(coterieDetail)
}
