/*
 * Puts a comment reply into the detail screen's list from a coroutine: after a 200 ms delay it
 * credits the event's outcome to the replier, appends the reply, then posts a
 * TopicOperationRunnable to scroll down and calls updateState.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.widget.TopicDetailRecyclerView
import kotlinx.coroutines.delay

internal class TopicOperationLambda(
    val commentReply: CommentReply,
    val activity: CoterieDetailActivity,
    val event: TopicOperationEvent
) {
    suspend fun invokeSuspend() {
        delay(200)
        // Drop the trailing empty placeholder before the new reply is appended
        if (activity.adapter.itemAt(activity.adapter.itemCount - 1) is CoterieDetailActivity.Companion.CommentEmpty) {
            activity.adapter.removeAt(activity.adapter.itemCount - 1)
        }
        // Example: a total_tip_outcome of 10 with outcome 5 becomes 15; a reply without userInfo
        // is left as is.
        commentReply.userInfo?.let { it.total_tip_outcome = it.total_tip_outcome + event.outcome }
        // While refreshing, the reply is not appended, but the scroll and updateState still run.
        if (!activity.isRefreshing) {
            activity.adapter.add(commentReply)
        }

        activity.findViewById<TopicDetailRecyclerView>(ViewIds.Id.recycler_view).post(
            TopicOperationRunnable(this)
        )
        activity.updateState()
    }
}
