package com.renrorel.coterie.widget.card

/**
 * A chat's avatar, name and space name, with the badge of its chat type.
 */
class AvatarTitleWithSub(
        val avatar: String,
        val title: String,
        val subTitle: String,
        val isPrivate: Boolean,
        val isVip: Boolean,
        val isAll: Boolean
)
