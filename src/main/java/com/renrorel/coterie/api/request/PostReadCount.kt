package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** The messages of chat [tid] the IM account [accid] has read. */
@Keep
class PostReadCount {
    var tid: String? = null
    var accid: String? = null
    var msgs: MutableList<ReadUpload> = ArrayList()
}
