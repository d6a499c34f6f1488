package com.renrorel.coterie.widget.card

/**
 * A line inset by [margin] pixels on the left.
 */
class GapLine(val margin: Int)
