/*
 * Serializable choice with a title, a mutable selected flag and a color that defaults to
 * colorAccent.
 */
package com.renrorel.coterie.widget.card

import androidx.annotation.Keep
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import java.io.Serializable

@Keep
data class Select(
        val title: String,
        var select: Boolean = false,
        val color: Int = colorOf(R.color.colorAccent)
): Serializable
