package com.renrorel.coterie.im.presentation.model

/**
 * The app's extension of a NIM team: the kind of chat it stands for, as kept in the team's
 * extension and in ViewConversation.type.
 */
class NimTeamExt {
    var type: String = TeamType.GROUP.get()
    var identifier: String = ""

    enum class TeamType(private val value: String) {
        GROUP("group"),
        C2C("c2c");

        fun get() = value
    }
}
