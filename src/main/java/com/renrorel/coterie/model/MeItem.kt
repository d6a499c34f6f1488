package com.renrorel.coterie.model

/** A row of the "me" page: icon, name and an optional count or description. */
class MeItem(
    val icon: Int,
    name: String? = null,
    num: Int? = null,
    newVersion: Boolean = false,
    val newNumStyle: Boolean = false,
    val visible: Boolean = true,
    val desc: String? = null,
    title: String? = null,
    hasUnReadCount: Int? = null,
    isCurrentVersion: Boolean = false,
    showDot: Boolean = false,
    hasUVWHint: Boolean = false,
    showArrow: Boolean = false,
    isVip: Boolean = false,
    withoutDivider: Boolean = false
) {
    val name: String = name ?: title.orEmpty()
    val num: Int? = num ?: hasUnReadCount
    /** isCurrentVersion carries the new-version check result, as the positional flag does. */
    val newVersion: Boolean = newVersion || isCurrentVersion
}
