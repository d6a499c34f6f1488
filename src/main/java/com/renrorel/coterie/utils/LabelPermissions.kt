package com.renrorel.coterie.utils

import androidx.annotation.StringRes
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Role
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.login.UserInfo

/**
 * Who may put a pinned label on a topic: its owner is the lowest role that may. Admins use every
 * label, co-admins all but the admins' own, partition admins those open to them and members.
 */
object LabelPermissions {

    fun check(label: Label?, me: UserInfo?): Boolean {
        label ?: return false
        val owner = label.owner ?: Role.anyone
        return when (me?.role) {
            UserRole.admin -> true
            UserRole.co_admin -> owner != Role.admin
            UserRole.partition_admin -> owner == Role.anyone || owner == Role.members || owner == Role.partition_admin
            UserRole.member -> owner == Role.anyone || owner == Role.members
            null -> owner == Role.anyone
        }
    }

    fun isAllowed(label: Label?, me: UserInfo?): Boolean = check(label, me)

    fun canUse(label: Label?, me: UserInfo?): Boolean = check(label, me)

    fun isVisible(label: Label?, me: UserInfo?): Boolean = check(label, me)

    /** The text that tells who may use a label. */
    @StringRes
    fun ownerTextRes(owner: Role?): Int = when (owner ?: Role.anyone) {
        Role.anyone -> R.string.label_owner_anyone
        Role.members -> R.string.label_owner_members
        Role.partition_admin -> R.string.label_owner_partition_admin
        Role.co_admin -> R.string.label_owner_co_admin
        Role.admin -> R.string.label_owner_admin
    }
}
