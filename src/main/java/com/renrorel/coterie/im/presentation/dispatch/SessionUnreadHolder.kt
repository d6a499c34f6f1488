/*
 * Stores a session id, an unread count and a time in private fields, so none of them can be read
 * from outside.
 */
package com.renrorel.coterie.im.presentation.dispatch

class SessionUnreadHolder(
    private val sessionId: String,
    private val unread: Int,
    private val time: Long
)
