/*
 * Callback that, when invoked, launches a coroutine on the activity which binds the captured reply
 * and then sets up the comment input and permission observation.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import com.renrorel.coterie.model.CommentReply
import kotlinx.coroutines.launch

class ApplyReplyAndRefresh(private val it: CommentReply, private val activity: CommentDetailActivity) : () -> Unit {
    override fun invoke() {
        activity.apply {
            launch {
                bindView(it)
                setupCommentInput()
                observePermissions()
            }
        }
    }
}
