// Stand-in for the NetEase NIM SDK (not served): the team service and its observers.
package com.netease.nimlib.sdk.team

import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.Observers
import com.netease.nimlib.sdk.team.model.Team

class TeamService internal constructor()

class TeamServiceObserver internal constructor() {
    internal val updateObservers = Observers<List<Team>>()
    internal val removeObservers = Observers<Team>()

    fun observeTeamUpdate(observer: Observer<List<Team>>, register: Boolean) = updateObservers.set(observer, register)

    fun observeTeamRemove(observer: Observer<Team>, register: Boolean) = removeObservers.set(observer, register)
}
