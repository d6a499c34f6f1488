/*
 * Data holder for a topic report: an id, an integer flag and an optional reason that defaults to
 * empty.
 */
package com.renrorel.coterie.widget.dialog

import androidx.annotation.Keep

@Keep
data class ReportTopic(val id: String, val flag: Int, val reason: String = "")
