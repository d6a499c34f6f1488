/*
 * Holds one tip text and is kept under shrinking by @Keep.
 */
package com.renrorel.coterie.widget.card

import androidx.annotation.Keep

@Keep
data class SettingTip(
    val text: String
)
