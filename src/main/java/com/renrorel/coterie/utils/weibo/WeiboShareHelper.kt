package com.renrorel.coterie.utils.weibo

import android.app.Activity
import com.renrorel.coterie.utils.SystemShare

/** Hands each Weibo share on to Weibo through the system share sheet. */
object WeiboShareHelper {

    fun shareText(text: String, activity: Activity?) = SystemShare.text(SystemShare.WEIBO, text, activity)

    fun share(text: String, activity: Activity?) = shareText(text, activity)

    fun shareImage(text: String, imagePath: String, activity: Activity?) =
        SystemShare.image(SystemShare.WEIBO, imagePath, text, activity)
}
