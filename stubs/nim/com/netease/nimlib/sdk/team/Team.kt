// Stand-in for the NetEase NIM SDK (not served): teams (group chats) and their notifications.
package com.netease.nimlib.sdk.team.model

import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.msg.constant.NotificationType
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum

class Team(
    val id: String,
    var name: String? = null,
    var icon: String? = null,
    var creator: String? = null,
    var createTime: Long = System.currentTimeMillis(),
    var memberCount: Int = 0,
    var extension: String? = null
) {
    var messageNotifyMuted = false

    /** Whether the logged-in account is one of its members. */
    val isMyTeam: Boolean
        get() = NIMClient.account?.let { NIMClient.getService(TeamService::class.java).members[id]?.containsKey(it) } == true
}

class TeamMember(val tid: String, val account: String, var isMute: Boolean = false, var extension: String? = null)

class MemberChangeAttachment(
    type: NotificationType,
    val targets: ArrayList<String>?,
    val extension: Map<String, Any>? = null
) : NotificationAttachment(type)

class UpdateTeamAttachment(val updatedFields: Map<TeamFieldEnum, Any>) : NotificationAttachment(NotificationType.UpdateTeam)
