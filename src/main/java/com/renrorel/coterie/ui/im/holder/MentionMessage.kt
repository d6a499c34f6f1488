/*
 * Pairs a message id with a group id in a Keep-annotated, Serializable class.
 */
package com.renrorel.coterie.ui.im.holder

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class MentionMessage(val messageID: String,
                     val groupID : String) : Serializable
