package com.renrorel.coterie.model

/** A row of a bottom menu dialog; [color] null keeps the default text colour. MenuViewHolder shows it as a MenuItem2. */
class Menu(title: String, color: Int? = null) : MenuItem2(title, color)
