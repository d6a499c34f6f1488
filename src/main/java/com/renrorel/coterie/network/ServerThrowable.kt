package com.renrorel.coterie.network

import com.renrorel.coterie.model.Error

/**
 * The server's Error, its message as the throwable's (the error paths show it).
 */
class ServerThrowable(@JvmField val error: Error) : Throwable(error.error.message) {

    val response get() = error
    val errorResponse get() = error

    fun getError(): Error {
        return error
    }

}
