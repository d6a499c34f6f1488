/*
 * Carries the space id and the full course to the purchase screen through a Bundle; toBundle and
 * fromBundle use the same keys.
 */
package com.renrorel.coterie.ui.course

import android.os.Bundle
import androidx.navigation.NavArgs
import com.renrorel.coterie.ui.course.model.CourseDetailResponse

/** Arguments of the course purchase screen (nav_buy_course, BuyCourseFragment). */
data class BuyCourseArgs(val coterieId: String, val course: CourseDetailResponse) : NavArgs {

    fun toBundle() = Bundle().apply {
        putString("coterieId", coterieId)
        putSerializable("course", course)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): BuyCourseArgs {
            // The class loader is set before the Serializable course is read. A missing course or
            // coterieId throws IllegalArgumentException.
            bundle.classLoader = BuyCourseArgs::class.java.classLoader
            val course = bundle.getSerializable("course") as? CourseDetailResponse
                ?: throw IllegalArgumentException("Required argument \"course\" is missing or null")
            return BuyCourseArgs(bundle.required("coterieId"), course)
        }
    }
}

typealias BuyCourseFragmentArgs = BuyCourseArgs
