package com.renrorel.coterie.model

/** A blank gap row of [height] px in [color]; with [line], a divider of [dividerColor] below. */
class Division(
    color: Int? = null,
    height: Int? = null,
    val line: Boolean = false,
    dividerColor: Int = 0,
    size: Int? = null,
    withPadding: Boolean = false,
    paddingColor: Int = 0
) {
    val color: Int? = color ?: dividerColor.takeIf { it != 0 }
    val height: Int? = height ?: size
    /** With padding, the divider is drawn in the padding colour; otherwise it uses [dividerColor]. */
    val dividerColor: Int = if (withPadding) paddingColor else dividerColor
    val dividerHeight: Int = if (line || withPadding) 1 else 0
}
