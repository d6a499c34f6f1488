package com.renrorel.coterie.ui.login

/** Posted after a phone number was bound or changed; [type] is RegisterActivity's register type. */
data class BindPhoneEvent(val type: Int)
