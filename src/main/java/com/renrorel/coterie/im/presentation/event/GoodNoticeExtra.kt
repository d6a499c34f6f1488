/*
 * Payload of a reputation_toast_good notice: timestamp, identifier and the dialog body.
 */
package com.renrorel.coterie.im.presentation.event

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class GoodNoticeExtra(
    val created_ts: String,
    val identifier: String,
    val body: GoodNoticeExtraBody
) : Serializable
