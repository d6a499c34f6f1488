/*
 * Data holder of identifier, integer flag and reason defaulting to empty; @Keep preserves it from
 * shrinking.
 */
package com.renrorel.coterie.widget.dialog

import androidx.annotation.Keep

@Keep
data class ReportSpace(
    val identifier:String,
    val flag:Int,
    val reason:String = ""
)
