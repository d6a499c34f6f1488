package com.renrorel.coterie.widget.card

/**
 * The tip shown in place of a space's feed when it can't be previewed.
 */
class PreViewNull(val previewNullTips: String)
