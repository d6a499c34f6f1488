package com.renrorel.coterie.network

import com.renrorel.coterie.model.Error

/**
 * Has no message, so the server Error is the only detail it carries.
 */
class ServerThrowable(@JvmField val error: Error) : Throwable() {

    val response get() = error
    val errorResponse get() = error

    fun getError(): Error {
        return error
    }

}
