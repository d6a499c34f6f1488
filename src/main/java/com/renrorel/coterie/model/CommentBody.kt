package com.renrorel.coterie.model

/** Body of a new comment or reply. */
class CommentBody(val content: String) {
    var attachment: CommentAtt? = null
    /** The id of the reply this one quotes. */
    var quote: String? = null
}
