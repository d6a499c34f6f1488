/*
 * Callback that reports a reply deletion. It shows a success toast, passes reply to the adapter,
 * removes the matching entries from the current comment's reply list, lowers its reply count and
 * posts a DELETE_REPLY event on the default EventBus.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentEvent
import org.greenrobot.eventbus.EventBus

class DeleteReplyAction(private val re: CommentReply, private val space: String, private val activity: CommentDetailActivity, private val reply: CommentReply) : () -> Unit {
    override fun invoke() {
        activity.apply {
            //delete
            ToastUtils.show(activity, resString(R.string.delete_success))
            adapter.c(this@DeleteReplyAction.reply)
            comment?.let {
                EventBus.getDefault().apply {
                    // Entries are matched by id, not identity. The matches are collected first, so
                    // the list is not changed while it is being iterated.
                    val matchedReplies = it.replies.filter { r -> r.id == re.id }
                    matchedReplies.forEach { re ->
                        it.replies.remove(re)
                    }
                    // The count drops by exactly one, even when zero or several entries matched.
                    it.replyCount -= 1
                    post(
                        ReplyAndCommentEvent(
                            it,
                            ReplyAndCommentOperation.DELETE_REPLY,
                            re
                        )
                    )
                }
            }
        }
    }
}
