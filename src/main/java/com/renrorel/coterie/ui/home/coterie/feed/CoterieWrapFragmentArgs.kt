/*
 * Moves CoterieWrapFragment's three flags through a Bundle, under the same key names that
 * CoterieFragmentArgs uses for them.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of CoterieWrapFragment, handed on to each CoterieFragment it stacks. */
data class CoterieWrapFragmentArgs(
    val notify: Boolean = false,
    val fromBack: Boolean = false,
    val showSucceed: Boolean = false
) : NavArgs {

    fun toBundle() = Bundle().apply {
        putBoolean("notify", notify)
        putBoolean("fromBack", fromBack)
        putBoolean("showSucceed", showSucceed)
    }

    companion object {
        /**
         * Any flag absent from the bundle reads back as false, which is the constructor default.
         * No class loader is set, since only booleans are read.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = CoterieWrapFragmentArgs(
            bundle.getBoolean("notify"),
            bundle.getBoolean("fromBack"),
            bundle.getBoolean("showSucceed")
        )
    }
}
