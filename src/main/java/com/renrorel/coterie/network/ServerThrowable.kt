package com.renrorel.coterie.network

import com.renrorel.coterie.model.Error

/**
 * Has no message, so the server Error is the only detail it carries.
 */
class ServerThrowable(private val error: Error) : Throwable() {

    fun getError(): Error {
        return error
    }

}
