package com.renrorel.coterie.ui.course.viewModel

import androidx.annotation.Keep

/** The Alipay order for buying a course. */
@Keep
class CourseAliPayResponse {
    var aliOrder: String = ""
}
