/*
 * Pairs a comment with its operation, an optional reply and an outcome, default 0.
 */
package com.renrorel.coterie.ui.home.coterie

import com.renrorel.coterie.model.CommentReply

class ReplyAndCommentEvent(val comment: CommentReply, val operation: ReplyAndCommentOperation, val reply: CommentReply? = null, val outcome: Int = 0)
