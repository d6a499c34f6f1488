/*
 * Carries the two required string arguments, type and title, of a navigation destination and
 * converts them to and from a Bundle. fromBundle throws IllegalArgumentException when either key
 * is missing or maps to null. Because toBundle always writes both as non-null strings, its output
 * can always be read back.
 */
package com.renrorel.coterie.ui.notify

import android.os.Bundle
import androidx.navigation.NavArgs

data class NotifyFragmentArgs(
    val type: String,
    val title: String
) : NavArgs {

    fun toBundle() = Bundle().apply {
        putString("type", type)
        putString("title", title)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): NotifyFragmentArgs {
            bundle.classLoader = NotifyFragmentArgs::class.java.classLoader

            // The containsKey check is done first, so a missing key produces a different message
            // from a key that is present but null.
            if (!bundle.containsKey("type")) {
                throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
            }
            val type = bundle.getString("type") ?: throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.")

            if (!bundle.containsKey("title")) {
                throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
            }

            val title = bundle.getString("title")
                ?: throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
            return NotifyFragmentArgs(type, title)
        }
    }
}
