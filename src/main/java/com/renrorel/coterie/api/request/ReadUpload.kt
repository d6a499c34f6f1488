package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** A chat message [id] read by the IM account [accid]. */
@Keep
class ReadUpload {
    var id: String? = null
    var accid: String? = null
}
