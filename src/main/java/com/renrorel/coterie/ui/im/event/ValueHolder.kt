package com.renrorel.coterie.ui.im.event

/**
 * The property is read-only and this class assigns it nothing but null.
 */
class ValueHolder {
    val value: String? = null
}
