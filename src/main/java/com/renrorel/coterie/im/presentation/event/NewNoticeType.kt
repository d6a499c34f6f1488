/*
 * Notice type names. OnCustomNotification compares the JSON type string with each constant's name,
 * so renaming a constant changes which incoming type it matches.
 */
package com.renrorel.coterie.im.presentation.event

import androidx.annotation.Keep
import java.io.Serializable

@Keep
enum class NewNoticeType : Serializable {
    new_topics_count, // 话题
    new_notifications_count,
    reputation_toast_good,
    open_chat_get_score_toast,
    mine,                // 我的标签
    interact,         //有人给我点赞了
    uvw_team, // 学校-团队
    uvw_helper, // 学校-小管家
    join_apply, // 会话-新入群申请
    chat_helper, // 会话-客服
    find_chats, // 会话-发现圈子
    notification_helper, // 会话-公告
}
