/*
 * Moves the preview's arguments through a Bundle under fixed keys. Unlike the space arguments, a
 * missing detailResponse is allowed and comes back as null.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Bundle
import androidx.navigation.NavArgs
import com.renrorel.coterie.api.response.CoterieDetailResponse

/** The arguments of CoteriePreviewFragment: the space shown, whether it has a live, who invited. */
data class CoteriePreviewFragmentArgs(
    val detailResponse: CoterieDetailResponse?,
    val hasLiveEntry: Boolean = false,
    val inviterId: String = ""
) : NavArgs {

    fun toBundle() = Bundle().apply {
        putSerializable("detailResponse", detailResponse)
        putBoolean("hasLiveEntry", hasLiveEntry)
        putString("inviterId", inviterId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CoteriePreviewFragmentArgs {
            bundle.classLoader = CoteriePreviewFragmentArgs::class.java.classLoader
            // A missing inviterId reads back as an empty string and a missing hasLiveEntry as
            // false, the same as the constructor defaults, so toBundle then fromBundle gives an
            // equal value.
            return CoteriePreviewFragmentArgs(
                bundle.getSerializable("detailResponse") as? CoterieDetailResponse,
                bundle.getBoolean("hasLiveEntry"),
                bundle.getString("inviterId") ?: ""
            )
        }
    }
}
