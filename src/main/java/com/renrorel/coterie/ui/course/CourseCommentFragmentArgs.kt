/*
 * Carries the comment screen's two required String arguments, identifier and courseId, between a
 * Bundle and a typed NavArgs object. toBundle writes both under the same keys that fromBundle
 * reads, so a bundle built by toBundle turns back into an equal instance.
 */
package com.renrorel.coterie.ui.course

import android.os.Bundle
import androidx.navigation.NavArgs

data class CourseCommentFragmentArgs(
  val identifier: String,
  val courseId: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("identifier", this.identifier)
    result.putString("courseId", this.courseId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CourseCommentFragmentArgs {
      bundle.classLoader = CourseCommentFragmentArgs::class.java.classLoader
      // A missing key and a key mapped to null both throw IllegalArgumentException, and no default
      // is applied. Identifier is checked before courseId, so a bundle lacking both reports
      // identifier.
      val __identifier : String?
      if (bundle.containsKey("identifier")) {
        __identifier = bundle.getString("identifier")
        if (__identifier == null) {
          throw IllegalArgumentException("Argument \"identifier\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"identifier\" is missing and does not have an android:defaultValue")
      }
      val __courseId : String?
      if (bundle.containsKey("courseId")) {
        __courseId = bundle.getString("courseId")
        if (__courseId == null) {
          throw IllegalArgumentException("Argument \"courseId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"courseId\" is missing and does not have an android:defaultValue")
      }
      return CourseCommentFragmentArgs(__identifier, __courseId)
    }
  }
}
