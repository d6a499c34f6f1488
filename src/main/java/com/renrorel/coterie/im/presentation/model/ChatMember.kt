/*
 * Holds one chat member's IM account, the app user behind it and the member's team state, and is
 * Serializable so it can be passed along whole. When a UserInfo is given, the init block copies
 * from it only into fields still at their defaults, so explicit constructor arguments win. The
 * getters and functions below are aliases that all read the same few backing fields.
 */
package com.renrorel.coterie.im.presentation.model

import androidx.annotation.Keep
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/**
 * A member of a chat: the IM account, the user behind it in the space, and the member's state in
 * the team (muted, still in it).
 */
@Keep
class ChatMember(
    var account: String = "",
    var id: String = "",
    var name: String = "",
    var role: UserRole? = null,
    var avatar: String = "",
    var teamId: String = "",
    var charmLevel: Int = 0,
    var isMuted: Boolean = false,
    var inTeam: Boolean = true,
    var user: UserInfo? = null
) : Serializable {

    /**
     * Defaults count as unset: ChatMember(name = "A", user = u) keeps "A" but takes id, role,
     * avatar url and level from u; a charmLevel of 0 is always replaced by u.level.
     */
    init {
        user?.let {
            if (id.isEmpty()) id = it.id ?: ""
            if (name.isEmpty()) name = it.nickname ?: ""
            if (role == null) role = it.role
            if (avatar.isEmpty()) avatar = it.avatar.url
            if (charmLevel == 0) charmLevel = it.level
        }
    }

    val userId: String get() = id
    val nickName: String get() = name
    val nickname: String get() = name
    val accountId: String get() = account
    val level: Int get() = charmLevel
    val avatarUrl: String get() = avatar
    val isVip: Boolean get() = user?.is_vip ?: false
    /**
     * False for a null role and for UserRole.member; true for any other role.
     */
    val hasIcon: Boolean get() = role != null && role != UserRole.member

    /**
     * Renamed because this getter and the isInTeam() function below would both compile to
     * isInTeam() on the JVM.
     */
    @get:JvmName("inTeamValue")
    val isInTeam: Boolean get() = inTeam

    fun account() = account
    fun accid() = account
    fun accountId() = account
    fun nickname() = name
    fun displayName() = name
    fun role() = role
    fun isInTeam() = inTeam
}
