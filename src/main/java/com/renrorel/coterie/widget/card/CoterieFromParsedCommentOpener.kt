/*
 * Callback that ignores the fetched coterie detail and sends the user to a lesson comment's detail
 * through CourseNavigator, using parts of a parsed course comment.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.ParseCourseComment

internal class CoterieFromParsedCommentOpener(
    private val comment: ParseCourseComment,
    private val handler: DeeplinkHandler,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // Arguments go in the order first, third, second, followed by true; handler.context must
        // be an AppBaseActivity, or the cast throws ClassCastException.
        CourseNavigator.navigateToLessonCommentDetail(
            handler.context as AppBaseActivity,
            comment.first(),
            comment.third(),
            comment.second(),
            true
        )
    }
}
