package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep

/** A course's total score and how many rated it. */
@Keep
class CourseScoreResponse {
    var score: Double = 0.0
    var headcount: Int = 0
}
