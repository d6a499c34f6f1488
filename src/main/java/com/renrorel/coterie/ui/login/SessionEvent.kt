package com.renrorel.coterie.ui.login

/**
 * Posted on login ([login] true) and logout. A logout can come with a tip to show, and
 * [kicked] when the server ended the session.
 */
class SessionEvent(private val login: Boolean, val showTip: Boolean = false, private val kicked: Boolean = false) {

    fun isLogin() = login

    /** The session was ended by the server rather than by the user. */
    fun isExpired() = kicked

    override fun toString() = "SessionEvent(login=$login, showTip=$showTip, kicked=$kicked)"
}
