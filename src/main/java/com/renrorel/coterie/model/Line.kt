package com.renrorel.coterie.model

/** A divider line row: [height] px high, [margin] above and below, [color] or -1 for the default. */
class Line(
    val height: Int,
    val margin: Int,
    val color: Int = -1,
    val leftMargin: Int = 0,
    val rightMargin: Int = 0
)
