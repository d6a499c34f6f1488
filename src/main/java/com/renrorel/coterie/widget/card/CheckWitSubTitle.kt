package com.renrorel.coterie.widget.card

/**
 * A checkable row with an optional subtitle, shown by CheckWithSubTitleHolder. Clicks go through
 * only while it is editable and not disabled.
 */
class CheckWitSubTitle(
        val title: String,
        val subTitle: String? = null,
        var check: Boolean = false,
        editable: Boolean = true,
        disabled: Boolean = false
) {
    val enable = editable
    val disable = disabled
}
