/*
 * Serializable holder for a required title and subtitle string.
 */
package com.renrorel.coterie.widget.card

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class TitleAndSubTitle(val title: String, val subTitle: String): Serializable
