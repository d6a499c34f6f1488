/*
 * Callback contract for an action that may or may not carry a text value.
 */
package com.renrorel.coterie.utils

interface ActionListener {
    fun onActionWithValue(text: String)

    fun onAction()
}
