/*
 * Adds a share extension that first runs the configuring block on the ShareCommon. It then sends
 * the payload to the helper chosen by matching shareTo against a ShareTo name.
 */
package com.renrorel.coterie.proxy.share

import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.utils.weibo.WeiboShareHelper
import com.renrorel.coterie.utils.qq.QQShareHelper
import com.renrorel.coterie.utils.wx.WXShareType
import com.renrorel.coterie.utils.wx.WeChatShare
import com.renrorel.coterie.utils.wx.WxShareMessage

fun ShareCommon.share(xiu : ShareCommon.() -> Unit) {
    xiu()
    // A shareTo that matches no listed name, or a null payload for the chosen target, sends
    // nothing.
    when (shareTo) {
        ShareTo.WECHAT.name -> wxShareLink?.run { WeChatShare.share(this) }
        ShareTo.QQ.name -> qqShareLink?.run { QQShareHelper.share(this, weakReference?.get()) }
        // Moments can send twice: first the link if it is set, then the image URL if it is set.
        ShareTo.WECHAT_MOMENT.name -> {
            wxShareLink?.run { WeChatShare.share(this) }
            shareImgUrl?.let {
                WeChatShare.share(WxShareMessage(it, WXShareType.WXSceneTimeline))
            }
        }
        ShareTo.WEIBO.name -> wbShareText?.run { WeiboShareHelper.share(this,weakReference?.get()) }
    }
}
