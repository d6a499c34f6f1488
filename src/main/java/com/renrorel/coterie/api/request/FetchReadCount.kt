package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** Asks how many members have read the messages [msg_ids] of chat [tid]. */
@Keep
class FetchReadCount {
    var tid: String? = null
    var accid: String? = null
    var msg_ids: ArrayList<String> = ArrayList()
}
