/*
 * A reply listing ThemeColor entries under theme_colors; the list starts empty, not null.
 */
package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.ThemeColor
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class CoterieColorResponse : BaseResponse() {
    var theme_colors: List<ThemeColor> = ArrayList()
}
