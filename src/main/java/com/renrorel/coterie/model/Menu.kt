package com.renrorel.coterie.model

/** A row of a bottom menu dialog; [color] null keeps the default text colour. */
class Menu(val title: String, val color: Int? = null) {
    val text: String get() = title
}
