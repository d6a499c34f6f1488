package com.renrorel.coterie.extension

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.ui.home.coterie.detail.CommentDetailActivity

/**
 * After a comment is posted: the comment the server names in its answer ([pushId]) opens with its
 * replies, on this activity. The detail screen loads the comment by that id; without one nothing
 * opens.
 */
fun AppCompatActivity.showCommentReply(identifier: String, pushId: String?) {
    val commentId = pushId ?: return
    CommentDetailActivity.start(this, CommentReply().apply { this.commentId = commentId }, identifier)
}
