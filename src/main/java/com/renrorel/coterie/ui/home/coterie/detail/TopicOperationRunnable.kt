/*
 * Smoothly scrolls the detail recycler view to the adapter's last item; it is posted to the view,
 * so it runs after the current work finishes.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.widget.TopicDetailRecyclerView

internal class TopicOperationRunnable(private val lambda: TopicOperationLambda) : Runnable {
    override fun run() {
        lambda.activity.findViewById<TopicDetailRecyclerView>(ViewIds.Id.recycler_view)
            .smoothScrollToPosition(lambda.activity.adapter.items.size - 1)
    }
}
