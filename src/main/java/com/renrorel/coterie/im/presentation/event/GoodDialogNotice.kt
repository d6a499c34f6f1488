/*
 * Gson target for a reputation_toast_good notice, pairing the type with its payload.
 */
package com.renrorel.coterie.im.presentation.event

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class GoodDialogNotice(
    val type: String,
    val extra: GoodNoticeExtra
) : Serializable
