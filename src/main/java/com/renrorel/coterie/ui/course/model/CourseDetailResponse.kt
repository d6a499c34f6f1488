package com.renrorel.coterie.ui.course.model

import androidx.annotation.Keep
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** A course of a space: its intro, price, lessons, speaker and the member's progress in it. */
@Keep
class CourseDetailResponse : Serializable {
    var id: String = ""
    var courseTitle: String? = null
    var courseCoverUrl: String? = null
    var intro: String? = null
    var priceRmb: String? = null
    /** The original price, shown struck through when it differs from priceRmb. */
    var priceFake: String? = null
    /** 0 free, otherwise paid. */
    var chargeMode: Int = 0
    var isBuy: Boolean = false
    /** 1 while the course is on sale. */
    var sellStatus: Int = 0
    /** How many members study it. */
    var courseMember: Int = 0
    var courseDetail: String? = null
    var courseDetailAttachments: Att? = null
    /** The speaker, with an introduction. */
    val member: UserInfo? = null
    var introduce: String? = null
    var introduceAttachments: Att? = null
    var lastStudyed: LastStudyed? = null
    var lessons: MutableList<Lesson> = mutableListOf()
    /** The lesson the lesson screen shows (set there). */
    var currentLessonIndex: Int = 0
}

/** The lesson a member studied last, and how far (seconds). */
@Keep
class LastStudyed : Serializable {
    var lessonId: String = ""
    var studyProcess: Long = 0
}
