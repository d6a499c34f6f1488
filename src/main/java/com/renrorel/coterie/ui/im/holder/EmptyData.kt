/*
 * Holds the icon and text values for an empty page, plus an optional icon size in pixels.
 */
package com.renrorel.coterie.ui.im.holder

import androidx.annotation.Keep

/**
 * An icon size of 0, the default, means the layout's own icon size is kept.
 */
@Keep
data class EmptyData(val icon: Int,
                     val iconWidth: Int = 0,
                     val iconHeight: Int = 0,
                     val text: Int)
