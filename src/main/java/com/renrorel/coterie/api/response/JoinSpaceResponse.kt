/*
 * Holds the join requests as Apply entries; the list starts empty rather than null.
 */
package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.ui.base.BaseResponse

/** A page of join requests. */
@Keep
class JoinSpaceResponse : BaseResponse() {
    var applies: List<Apply> = ArrayList()
}
