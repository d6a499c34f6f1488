/*
 * Callback for an updated comment: in a coroutine it copies the current comment's topic onto the
 * new one before replacing it, then rebinds the view, input and permissions.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import com.renrorel.coterie.model.CommentReply
import kotlinx.coroutines.launch

class ReplyUpdateLambda(private val activity: CommentDetailActivity) :

    (CommentReply) -> Unit {
    override fun invoke(it: CommentReply) {
        activity.apply {
            launch {
                it.topic = comment?.topic
                comment = it
                bindView(it)
                setupCommentInput()
                observePermissions()
            }
        }
    }
}
