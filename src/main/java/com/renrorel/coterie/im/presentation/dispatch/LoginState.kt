/*
 * Wraps one Boolean login flag in a read-only property so it can be passed as a single object.
 */
package com.renrorel.coterie.im.presentation.dispatch

class LoginState(val login: Boolean)
