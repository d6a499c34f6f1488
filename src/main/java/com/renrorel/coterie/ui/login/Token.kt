package com.renrorel.coterie.ui.login

import androidx.annotation.Keep
import java.io.Serializable

/** The access token the server issues at login; sent as "Authorization: token <token>". */
@Keep
class Token : Serializable {
    var token: String? = null
}
