package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** A space, and optionally one of its chats ([tid]). */
@Keep
class Identifier(val identifier: String) {
    var tid: String? = null
}
