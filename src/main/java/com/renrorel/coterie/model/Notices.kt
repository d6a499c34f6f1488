package com.renrorel.coterie.model

import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.mall.model.GoodsList

/** Pinned notices of a space; [total] may exceed the items loaded. */
class Notices(val items: MutableList<Notice>, val isUnread: Boolean = false, val total: Int = 0) {
    val list: MutableList<Notice> get() = items
}

/** One pinned notice (a topic shown in short). */
class Notice {
    var id: String = ""
    var title: String? = null
    var content: String? = null
    var attachment: Att? = null
    var vote: Vote? = null
    var goods: GoodsList? = null
    var link: ParsedLink? = null
    var time: Long = 0
    var user: UserInfo = UserInfo()
    var isRead: Boolean = false

    /** The pinned topic's id: a notice carries its topic's id. */
    val topicId: String get() = id
}

/** The punch activity card of a topic. */
class TopicActivity : java.io.Serializable {
    var id: String = ""
    var title: String? = null
    var desc: String? = null
    var check_ins_count: Int = 0
}

/** Experience and level gained by an action. */
class Toast(
    val add_exp: Int = 0,
    val add_coin: Int = 0,
    val next_level: Int = 0,
    val level: Int = 0,
    val next_exp: Int = 0,
    val total_exp: Int = 0,
    val title: String = "",
    val reach_level_flag: Boolean = false,
    val reach_level_exp: Int = 0,
    val reach_level_coins: Int = 0
) : java.io.Serializable
