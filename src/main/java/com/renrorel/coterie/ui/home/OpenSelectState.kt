/*
 * An immutable pair of open and select flags, both fixed at construction.
 */
package com.renrorel.coterie.ui.home

class OpenSelectState(private val open: Boolean, private val select: Boolean) {

    fun isOpen() = open

    fun isSelect() = select
}
