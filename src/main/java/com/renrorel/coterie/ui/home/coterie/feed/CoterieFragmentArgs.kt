/*
 * Carries CoterieFragment's arguments into and out of a Bundle. toBundle writes the space under
 * IntentKeys.COTERIE and each flag under its own name, and fromBundle reads them back with the
 * same keys and defaults.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Bundle
import androidx.navigation.NavArgs
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.utils.IntentKeys

/** The arguments of CoterieFragment: the space and how it was opened. */
data class CoterieFragmentArgs(
    val coterie: Coterie,
    val notify: Boolean = false,
    val fromBack: Boolean = false,
    val showSucceed: Boolean = false,
    val isStarred: Boolean = true,
    val isSubscribed: Boolean = false,
    val isJoinSuccess: Boolean = false
) : NavArgs {

    fun toBundle() = Bundle().apply {
        putSerializable(IntentKeys.COTERIE, coterie)
        putBoolean("notify", notify)
        putBoolean("fromBack", fromBack)
        putBoolean("showSucceed", showSucceed)
        putBoolean("isStarred", isStarred)
        putBoolean("isSubscribed", isSubscribed)
        putBoolean("isJoinSuccess", isJoinSuccess)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CoterieFragmentArgs {
            // The class loader is set before anything is read so that the serialized Coterie is
            // rebuilt with this app's classes.
            bundle.classLoader = CoterieFragmentArgs::class.java.classLoader
            // A bundle without the space throws IllegalArgumentException. A missing flag reads
            // back as false, except isStarred, which falls back to true like its constructor
            // default.
            return CoterieFragmentArgs(
                bundle.getSerializable(IntentKeys.COTERIE) as? Coterie
                    ?: throw IllegalArgumentException("Required argument \"coterie\" is missing"),
                bundle.getBoolean("notify"),
                bundle.getBoolean("fromBack"),
                bundle.getBoolean("showSucceed"),
                bundle.getBoolean("isStarred", true),
                bundle.getBoolean("isSubscribed"),
                bundle.getBoolean("isJoinSuccess")
            )
        }
    }
}
