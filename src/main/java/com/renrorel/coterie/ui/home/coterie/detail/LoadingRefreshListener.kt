/*
 * Item click handler that relabels every MenuItem2 row as loading, clears the activity's commentId
 * and fromNotify, sets needRefresh, and then reloads replies.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.extension.stringOf as resString
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoadingRefreshListener(private val activity: CommentDetailActivity) :
    com.werb.library.action.MoreClickListener() {
    override fun onItemClick(v: View, pos: Int) {
        activity.apply {
            //loadingRefresh refresh
            adapter.a().filterIsInstance<MenuItem2>()
                .forEach {
                    it.title = resString(R.string.loading)
                    // This redraws only the clicked position, once for each MenuItem2 found,
                    // wherever that row actually sits.
                    adapter.notifyItemChanged(pos)
                }
            commentId = null
            needRefresh = true
            fromNotify = false
            launch {
                // replies() runs after a 300 ms pause, by which point the flags above are already
                // set.
                delay(300)
                replies()
            }
        }
    }
}
