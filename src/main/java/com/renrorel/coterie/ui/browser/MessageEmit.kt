/*
 * Serializable pair of a type and a message, either possibly null.
 */
package com.renrorel.coterie.ui.browser

import java.io.Serializable

data class MessageEmit(
    val type: String?,
    val message: String?
) : Serializable
