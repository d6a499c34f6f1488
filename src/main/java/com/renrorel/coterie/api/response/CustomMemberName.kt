package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import java.io.Serializable

/** The names a space gives its admin and co-admins instead of the default ones. */
@Keep
class CustomMemberName : Serializable {
    var admin: String? = null
    var coAdmin: String? = null
}
