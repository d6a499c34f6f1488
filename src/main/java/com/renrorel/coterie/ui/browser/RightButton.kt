/*
 * Serializable holder of nullable button text and a visibility flag.
 */
package com.renrorel.coterie.ui.browser

import java.io.Serializable

data class RightButton(
    val text: String?,
    val visible: Boolean

) : Serializable
