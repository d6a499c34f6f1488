package com.renrorel.coterie.im.presentation.model

import androidx.annotation.Keep

/**
 * Custom-body entries are chosen when an attachment's type name equals the matching
 * CustomMessageType name.
 */
@Keep
enum class ViewNotificationType{
    InviteMember,       // 邀请朋友加群
    KickMember,         // 踢人
    TimeTag,            // 时间标签
    MuteTeam,           // 全员禁言：true
    UnMuteTeam,         // 全员禁言：false
    NotMember,          // 非该群成员
    Shutup,             // 成员单独禁言消息

    // 自定义消息体
    RecallMessage,      // 消息撤回
    SharedTopic,        // 分享公共话题
    vipCard,            // vipCard
    vote,               // 投票
    sharedPublicGroupChat, // 分享公共群聊
    live,
    course,
    goods,
}
