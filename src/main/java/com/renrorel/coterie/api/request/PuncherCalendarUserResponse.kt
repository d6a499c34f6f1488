package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** A page of the members who checked in. */
@Keep
class PuncherCalendarUserResponse : BaseResponse() {
    var list: List<Item> = ArrayList()

    /** One member of the check-in and the days they checked in. */
    class Item : Serializable {
        var member: UserInfo? = null
        var dakaCount: Int = 0
    }
}
