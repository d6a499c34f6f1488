package com.renrorel.coterie.model

import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** The viewer's own place in a punch ranking. */
class RankMine : Serializable {
    var me: UserInfo? = null
    var rankNum: Int = 0
    var dakaCount: Int = 0
    var score: Int = 0
}

/** A member's place in a punch ranking. */
class RankMember : Serializable {
    var member: UserInfo? = null
    var rankNum: Int = 0
    var dakaCount: Int = 0
    var score: Int = 0
}

/** The ranking header; [type] is the period: "week", "month" or "total". */
class RankHeader(val itemMap: RankMine, val type: String)

/** How many punched in the period [type]. */
class RankText(val count: String, val type: String)

/** A ranking row; [index] is its place in the whole list. */
class RankItem(val item: RankMember, val type: String, val index: Int)
