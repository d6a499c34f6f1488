package com.renrorel.coterie.widget.card

import com.renrorel.coterie.ui.login.UserInfo

/**
 * The member avatars of a group chat. [max] is set when the chat is full.
 */
class AvatarAdd(
        val users: MutableList<UserInfo>,
        val isExpanded: Boolean,
        val max: Boolean,
        val canAdd: Boolean
) {
    val avatars: List<String> get() = users.map { it.avatar.url }
}
