/*
 * Serializable text and avatar pair, enabled unless isEnable is passed false.
 */
package com.renrorel.coterie.widget.card

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class TextAndAvatar(val text: String, val avatar: String, val isEnable: Boolean = true): Serializable
