package com.renrorel.coterie.widget.card

/**
 * 颜色
 */
class ColorIdHolder(val colorId: String)
