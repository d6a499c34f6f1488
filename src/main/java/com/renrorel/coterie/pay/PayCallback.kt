package com.renrorel.coterie.pay

/** How a payment ended: paid, failed with a code, cancelled by the user, or its sheet closed. */
interface PayCallback {
    fun onSuccess()
    fun onFailure(errorCode: Int)
    fun onCancel()
    fun onDismiss()
}
