/*
 * Gson target for an open_chat_get_score_toast notice: the type plus a ChatExpExtra payload.
 */
package com.renrorel.coterie.im.presentation.event

import androidx.annotation.Keep

@Keep
class ChatExpNotice(
    val type: String,
    val extra: ChatExpExtra
)
