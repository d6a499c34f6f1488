/*
 * Carries either one nullable NimMessage or a list, which default to null and an empty list, and
 * as a data class it derives equals, hashCode and copy from both.
 */
package com.renrorel.coterie.im.presentation.dispatch

import androidx.annotation.Keep
import com.renrorel.coterie.im.presentation.model.NimMessage

@Keep
data class ReceiveNewMessageParams(
    val message: NimMessage? = null,
    val messages: MutableList<NimMessage> = mutableListOf()
)
