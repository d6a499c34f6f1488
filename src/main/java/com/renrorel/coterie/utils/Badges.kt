package com.renrorel.coterie.utils

import android.view.View
import android.widget.ImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.extension.setLevelIcon

/*
 * Role badges on avatars (the level icon beside the name: extension/UserMarks.kt).
 */

/** The badge of a space role; a plain member has none (0). */
fun UserRole?.badgeRes(): Int = when (this) {
    UserRole.admin -> R.drawable.svg_admin
    UserRole.co_admin -> R.drawable.svg_co_admin
    UserRole.partition_admin -> R.drawable.svg_role_custom
    else -> 0
}

/** The role named in a message or notice ("admin", "co_admin", ...); null for another text. */
fun toUserRole(role: String?): UserRole? = UserRole.values().firstOrNull { it.name == role }

/**
 * Shows the role's badge on the corner of an avatar of [avatarDp] dp, at a third of its size, or
 * hides it for a member.
 */
fun UserRole?.showBadge(badge: ImageView?, avatarDp: Int) {
    badge ?: return
    val res = badgeRes()
    badge.visibility = if (res == 0) View.GONE else View.VISIBLE
    if (res == 0) return
    val size = dpToPx(avatarDp / 3f)
    badge.layoutParams?.let {
        it.width = size
        it.height = size
        badge.layoutParams = it
    }
    badge.setImageResource(res)
}

/** The role's badge and, when [levelIcon] is given, the level icon beside the name. */
fun showRoleBadge(role: UserRole?, badge: ImageView?, avatarDp: Int, level: Int = 0, levelIconView: ImageView? = null) {
    role.showBadge(badge, avatarDp)
    levelIconView?.setLevelIcon(level)
}
