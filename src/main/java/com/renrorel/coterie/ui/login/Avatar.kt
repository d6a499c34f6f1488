/*
 * Serializable holder for an avatar image URL, empty until assigned.
 */
package com.renrorel.coterie.ui.login

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class Avatar : Serializable {
    var url = ""
}
