package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.ui.base.BaseResponse

/** A page of a check-in's past themes (subjects). */
@Keep
class ThemeListResponse : BaseResponse() {
    var list: List<Subject> = ArrayList()
}
