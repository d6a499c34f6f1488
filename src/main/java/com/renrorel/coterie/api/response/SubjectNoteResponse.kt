/*
 * Notes come as Topic entries in topics, a read-only list that starts empty.
 */
package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.BaseResponse

/** A page of punch notes. */
@Keep
class SubjectNoteResponse : BaseResponse() {
    var topics: List<Topic> = listOf()
}
