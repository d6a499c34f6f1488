package com.renrorel.coterie.extension

import com.renrorel.coterie.model.CommentReply

/**
 * Both functions mutate and return the same object; isRetweeted is set to true either way.
 */
fun CommentReply.like(): CommentReply {
    this.isRetweeted = true
    this.isLiked = true
    this.likeCount = this.likeCount + 1
    return this
}

fun CommentReply.unLike(): CommentReply {
    this.isRetweeted = true
    this.isLiked = false
    this.likeCount = this.likeCount - 1
    return this
}
