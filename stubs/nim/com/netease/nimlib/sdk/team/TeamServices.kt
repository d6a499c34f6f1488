// Stand-in for the NetEase NIM SDK (not served): the team service and its observers. Teams keep
// their members with each member's mute state, and a team its own "notify" switch.
package com.netease.nimlib.sdk.team

import com.netease.nimlib.sdk.InvocationFuture
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.Observers
import com.netease.nimlib.sdk.onMain
import com.netease.nimlib.sdk.team.model.Team
import com.netease.nimlib.sdk.team.model.TeamMember

class TeamService internal constructor() {
    internal val teams = LinkedHashMap<String, Team>()
    internal val members = LinkedHashMap<String, LinkedHashMap<String, TeamMember>>()

    fun queryTeamBlock(teamId: String): Team? = teams[teamId]

    /** The teams the user is in. */
    fun queryTeamListBlock(): List<Team> = teams.values.filter { it.isMyTeam }

    fun queryTeamMemberBlock(teamId: String, account: String): TeamMember? = members[teamId]?.get(account)

    fun queryMemberList(teamId: String): InvocationFuture<List<TeamMember>> {
        val future = InvocationFuture<List<TeamMember>>()
        onMain { future.success(members[teamId]?.values?.toList().orEmpty()) }
        return future
    }

    /** Mutes or unmutes one member; 404 when the member is not in the team. */
    fun muteTeamMember(teamId: String, account: String, mute: Boolean): InvocationFuture<Void?> {
        val future = InvocationFuture<Void?>()
        onMain {
            val member = members[teamId]?.get(account)
            if (member == null) future.failure(404) else {
                member.isMute = mute
                future.success(null)
            }
        }
        return future
    }

    /** Turns the team's message notifications off (mute) or on. */
    fun muteTeam(teamId: String, mute: Boolean): InvocationFuture<Void?> {
        val future = InvocationFuture<Void?>()
        onMain {
            val team = teams[teamId]
            if (team == null) future.failure(404) else {
                team.messageNotifyMuted = mute
                future.success(null)
            }
        }
        return future
    }

    /** Adds the team, or its new members, as the server reports them. */
    fun saveTeam(team: Team, accounts: List<TeamMember>) {
        teams[team.id] = team
        val map = members.getOrPut(team.id) { LinkedHashMap() }
        accounts.forEach { map[it.account] = it }
        team.memberCount = map.size
    }
}

class TeamServiceObserver internal constructor() {
    internal val updateObservers = Observers<List<Team>>()
    internal val removeObservers = Observers<Team>()

    fun observeTeamUpdate(observer: Observer<List<Team>>, register: Boolean) = updateObservers.set(observer, register)

    fun observeTeamRemove(observer: Observer<Team>, register: Boolean) = removeObservers.set(observer, register)
}
