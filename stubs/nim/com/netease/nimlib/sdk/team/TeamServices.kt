// Stand-in for the NetEase NIM SDK (not served): the team service and its observers. Teams keep
// their members with each member's mute state, and a team its own "notify" switch. The IM
// service's own server is in-process too: the app's server (stubs/server) reports each chat's
// team to it through saveTeam and dismissTeam, as the real one calls the IM server's API.
package com.netease.nimlib.sdk.team

import com.netease.nimlib.sdk.InvocationFuture
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.Observers
import com.netease.nimlib.sdk.onMain
import com.netease.nimlib.sdk.team.model.Team
import com.netease.nimlib.sdk.team.model.TeamMember

class TeamService internal constructor() {
    private val observer get() = NIMClient.getService(TeamServiceObserver::class.java)
    internal val teams = LinkedHashMap<String, Team>()
    internal val members = LinkedHashMap<String, LinkedHashMap<String, TeamMember>>()

    @Synchronized
    fun queryTeamBlock(teamId: String): Team? = teams[teamId]

    /** The teams the user is in. */
    @Synchronized
    fun queryTeamListBlock(): List<Team> = teams.values.filter { it.isMyTeam }

    @Synchronized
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

    /** The team and its members as the server reports them: members kept keep their mute state, the
     * team its notify switch. The observers hear of the change; a user who left hears of a removal. */
    @Synchronized
    fun saveTeam(team: Team, accounts: List<TeamMember>) {
        val wasMine = teams[team.id]?.isMyTeam == true
        teams[team.id]?.let { team.messageNotifyMuted = it.messageNotifyMuted }
        val known = members[team.id].orEmpty()
        val map = LinkedHashMap<String, TeamMember>()
        accounts.forEach { map[it.account] = known[it.account]?.apply { extension = it.extension } ?: it }
        teams[team.id] = team
        members[team.id] = map
        team.memberCount = map.size
        if (team.isMyTeam) observer.updateObservers.emit(listOf(team))
        else if (wasMine) observer.removeObservers.emit(team)
    }

    /** A dismissed team: gone, and its members hear of it. */
    @Synchronized
    fun dismissTeam(teamId: String) {
        val team = teams.remove(teamId) ?: return
        if (team.isMyTeam) observer.removeObservers.emit(team)
        members.remove(teamId)
    }
}

class TeamServiceObserver internal constructor() {
    internal val updateObservers = Observers<List<Team>>()
    internal val removeObservers = Observers<Team>()

    fun observeTeamUpdate(observer: Observer<List<Team>>, register: Boolean) = updateObservers.set(observer, register)

    fun observeTeamRemove(observer: Observer<Team>, register: Boolean) = removeObservers.set(observer, register)
}
