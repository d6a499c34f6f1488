package com.renrorel.coterie.ui.im.viewmodel.repository

import androidx.annotation.Keep

/**
 * Stops R8/ProGuard from renaming or stripping these constants, so name-based lookups such as
 * valueOf still match after shrinking.
 */
@Keep
enum class ChatListEvent {
    DismissGroup,                     // 解散群组
    ClearChatHistory,                 // 清空历史
    RemoveOrRevokeMessage,            // 删除或撤回消息
    UpdateDraftMessage,               // 更新草稿
    ReceiveNewMessage,                // 收到新的消息
    ReceiveNotification,              // 收到通知
    ReadNotification,                 // 已读通知
    UpdateConversationUnReadCount,    // 会话未读数量修改
    TagReadOrUnReadConversation,      // 标记已读未读
    RePostAllConversationMap,         // 全部重发
    UpdateConversationList,           // 更新会话列表
    SetConversationNotify,            // 设置会话是否静音
    RefreshNotificationByIdentifier,  // 刷新指定会话的系统通知
}
