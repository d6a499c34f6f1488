package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep

/** The signed-in member's own rating of a course, if any. */
@Keep
class RatingInfo {
    var score: Int? = null
    var comment: String? = null
}
