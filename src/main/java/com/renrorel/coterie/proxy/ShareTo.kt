package com.renrorel.coterie.proxy

import androidx.annotation.Keep

/**
 * The targets of a share. Callers pass and match them by name (ShareData.shareTo).
 */
@Keep
enum class ShareTo {
    WECHAT, WECHAT_MOMENT, QQ, WEIBO, TWITTER, FACEBOOK, IM,
    INVITE_FREE, GIVE_VIP, QR_CODE, COPY_URL, SAVE_IMAGE, BUILD_POSTER, BUILD_IMAGES, MORE, NULL;

    companion object {
        /** The apps and chats a share goes out to, the link and the blank slot: the top row of the
         * share dialog (a sheet of five targets or fewer shows that row alone). */
        fun quickShareList(): List<String> = listOf(WECHAT, WECHAT_MOMENT, QQ, WEIBO, TWITTER, FACEBOOK, IM, COPY_URL, NULL).map { it.name }

        /** The actions done in the app (images, invites): the bottom row. */
        fun otherShareList(): List<String> =
            listOf(INVITE_FREE, GIVE_VIP, QR_CODE, SAVE_IMAGE, BUILD_POSTER, BUILD_IMAGES, MORE).map { it.name }
    }
}
