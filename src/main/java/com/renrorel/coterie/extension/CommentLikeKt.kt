package com.renrorel.coterie.extension

import com.renrorel.coterie.model.CommentReply

/**
 * Both functions mutate and return the same object; needLikeAnim is set to true either way.
 */
fun CommentReply.like(): CommentReply {
    this.needLikeAnim = true
    this.isLiked = true
    this.likeCount = this.likeCount + 1
    return this
}

fun CommentReply.unLike(): CommentReply {
    this.needLikeAnim = true
    this.isLiked = false
    this.likeCount = this.likeCount - 1
    return this
}
