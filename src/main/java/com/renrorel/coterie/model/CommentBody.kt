package com.renrorel.coterie.model

/** Body of a new comment or reply. */
class CommentBody(val content: String) {
    var attachment: CommentAtt? = null
}
