package com.renrorel.coterie.model

/** A row of a list menu dialog; [color] null keeps the default text colour. */
open class MenuItem2(val text: String, val color: Int? = null) {
    val title: String get() = text
    val textColor: Int? get() = color
    fun title() = text
}
