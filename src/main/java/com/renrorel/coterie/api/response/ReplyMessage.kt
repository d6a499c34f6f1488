package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** One message in the thread of a join request. */
@Keep
class ReplyMessage : Serializable {
    var user: UserInfo? = null
    var content: String? = null
    /** The apply this reply answers. */
    var apply_id: String? = null
}
