/*
 * Kinds of change to a comment: adding or deleting a reply, liking, unliking.
 */
package com.renrorel.coterie.ui.home.coterie

enum class ReplyAndCommentOperation {
    DELETE_REPLY,
    ADD_REPLY,
    LIKE_COMMENT,
    UN_LIKE_COMMENT
}
