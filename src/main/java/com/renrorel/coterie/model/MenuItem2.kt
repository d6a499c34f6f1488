package com.renrorel.coterie.model

/** The name under which the menu lists hold a [Menu] row. */
typealias MenuItem2 = Menu
