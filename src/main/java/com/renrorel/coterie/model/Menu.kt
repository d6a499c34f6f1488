package com.renrorel.coterie.model

/**
 * A row of a menu dialog (and the "more" row under comments); [color] null keeps the default text
 * colour. The lists show it as MenuItem2 and their click listeners read the tag back as Menu or
 * MenuItem2, so both names are this one class; text is the title under its other name.
 */
class Menu(var title: String, val color: Int? = null) {
    var text: String
        get() = title
        set(value) {
            title = value
        }
    val textColor: Int? get() = color
    fun title() = title
}
