/*
 * Serializable holder of share settings: shareTo picks the target, and the nullable fields carry
 * the payload for each target and a weakly held activity.
 */
package com.renrorel.coterie.proxy.share

import android.app.Activity

import com.renrorel.coterie.utils.qq.QQShareLink
import com.renrorel.coterie.utils.wx.WxShareLink

import java.io.Serializable
import java.lang.ref.WeakReference

data class ShareCommon(val shareTo: String) : Serializable {
    /**
     * Only shareTo takes part in equals, hashCode and toString, because these fields are declared
     * in the body.
     */
    var wxShareLink: WxShareLink? = null
    var qqShareLink: QQShareLink? = null
    var wbShareText: String? = null
    var weakReference: WeakReference<Activity>? = null
    var shareImgUrl: String? = null
}
