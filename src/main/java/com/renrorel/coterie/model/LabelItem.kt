package com.renrorel.coterie.model

/** A label row of the label settings; the add-top-label row is a [label] named so. */
class LabelItem(
    val label: Label,
    private val topLabel: Boolean = false,
    private val openTopLabel: Boolean = false,
    var draggable: Boolean = false,
    private val themeColor: Int? = null,
    private val textColor: Int = 0
) {
    fun isTopLabel(): Boolean = topLabel

    /** Top labels may be set up (the space allows custom labels). */
    fun isOpenTopLabel(): Boolean = openTopLabel

    fun isDraggable(): Boolean = draggable

    fun topLabelColor(): Int? = themeColor

    fun labelColor(): Int = themeColor ?: textColor
}
