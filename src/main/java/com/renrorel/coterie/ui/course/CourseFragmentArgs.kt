/*
 * Carries the one required string argument, "identifier", for the course screen, reading it from
 * and writing it to a Bundle under that key. Equality and hashing depend only on the identifier.
 */
package com.renrorel.coterie.ui.course

import android.os.Bundle

import androidx.navigation.NavArgs

class CourseFragmentArgs(val identifier: String) : NavArgs {

    companion object {

        @JvmStatic
        fun fromBundle(bundle: Bundle): CourseFragmentArgs {
            // Sets the class loader before reading, so the Bundle can unparcel its contents.
            bundle.setClassLoader(CourseFragmentArgs::class.java.classLoader)
            // A missing key and a key that holds null both throw IllegalArgumentException, because
            // there is no default value to fall back on.
            if (bundle.containsKey("identifier")) {
                val identifier = bundle.getString("identifier")
                    ?: throw IllegalArgumentException("Argument \"identifier\" is marked as non-null but was passed a null value.")
                return CourseFragmentArgs(identifier)
            } else {
                throw IllegalArgumentException("Required argument \"identifier\" is missing and does not have an android:defaultValue")
            }
        }
    }

    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("identifier", this.identifier)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CourseFragmentArgs) return false
        return identifier == other.identifier
    }

    override fun hashCode(): Int {
        return identifier.hashCode()
    }

    override fun toString(): String {
        return "MyCourseFragmentArgs(identifier=$identifier)"
    }
}
