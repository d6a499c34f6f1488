package com.renrorel.coterie.ui.im.event

/**
 * The id of the conversation a chat list row asks to open.
 */
class ValueHolder(val value: String? = null)
