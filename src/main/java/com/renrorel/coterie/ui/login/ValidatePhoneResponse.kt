package com.renrorel.coterie.ui.login

import androidx.annotation.Keep

/**
 * The state of a phone number: "unused", "no_password_set", "already_used", "invalid" for
 * v2/validates/phone_number; "unused", "bound", "unbound", "invalid" for the third-party check.
 */
@Keep
class ValidatePhoneResponse {
    var value: String? = null
}
