package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import java.io.Serializable

/** The server's detail of a refused action, handed on whole to the no-permission prompt. */
@Keep
class NoPermission : Serializable {
    var title: String? = null
    var content: String? = null
}
