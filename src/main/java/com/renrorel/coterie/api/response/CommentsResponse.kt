/*
 * A reply with a list of CommentReply entries, empty until set.
 */
package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class CommentsResponse : BaseResponse() {
    var comments: List<CommentReply> = ArrayList()
}
