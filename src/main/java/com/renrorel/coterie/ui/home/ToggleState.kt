/*
 * Holds the same two immutable flags, but select defaults to false when omitted.
 */
package com.renrorel.coterie.ui.home

class ToggleState(private val open: Boolean, private val select: Boolean = false) {

    fun isOpen() = open

    fun isSelect() = select
}
