package com.renrorel.coterie.widget.card

/**
 * One dotted line of text.
 */
class DotText(val text: String)
