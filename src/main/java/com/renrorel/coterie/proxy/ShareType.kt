package com.renrorel.coterie.proxy

import androidx.annotation.Keep

/**
 * What a share sends (ShareData.shareType, matched by name).
 */
@Keep
enum class ShareType {
    LINK, IMAGE, MINI_PROGRAM, OPEN_WECHAT, OPEN_WECHAT_GET_USERINFO,
    OPEN_WECHAT_MINIPROGRAM_FOR_FREE_INVITE, OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE,
    OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE
}
