/*
 * Holds ReplyMessage entries; unlike similar replies, its list starts as null.
 */
package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class ReplyMessagesResponse : BaseResponse() {
    var replies: MutableList<ReplyMessage>? = null
}
