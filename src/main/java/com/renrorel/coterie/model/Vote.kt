package com.renrorel.coterie.model

import java.io.Serializable

/** A vote attached to a topic; [count] is the number of voters. */
class Vote : Serializable {
    var id: String = ""
    var title: String? = null
    var count: Int = 0
    var options: MutableList<VoteOption> = mutableListOf()
}

/** One option of a vote. */
class VoteOption : Serializable {
    var id: String = ""
    var name: String? = null
    var memberCount: Int = 0
    var meVote: Boolean = false
}
