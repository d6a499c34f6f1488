/*
 * A reply with a list of Label entries, empty until assigned.
 */
package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class LabelResponse : BaseResponse() {
    var labels: List<Label> = ArrayList()
}
