/*
 * Dialog texts, image and code for the praise message, each copied into PraiseMsg.
 */
package com.renrorel.coterie.im.presentation.event

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class GoodNoticeExtraBody(
    val title: String,
    val desc: String,
    val button_text: String,
    val img: String,
    val black_text: String,
    val code : String
) : Serializable
