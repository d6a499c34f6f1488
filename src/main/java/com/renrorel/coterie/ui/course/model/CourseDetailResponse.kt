package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep
import java.io.Serializable

/** A course of a space: its intro, price, lessons and the member's progress in it. */
@Keep
class CourseDetailResponse : Serializable {
    var id: String = ""
    var courseTitle: String? = null
    var courseCoverUrl: String? = null
    var intro: String? = null
    var priceRmb: String? = null
    /** 0 free, otherwise paid. */
    var chargeMode: Int = 0
    var joined: Boolean = false
    var lessons: MutableList<Lesson> = mutableListOf()
}
