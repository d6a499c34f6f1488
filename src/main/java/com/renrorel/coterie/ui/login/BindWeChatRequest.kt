/*
 * Request for the v2/user/wechat endpoint; BindWxMethod holds four method strings, and @Keep keeps
 * them.
 */
package com.renrorel.coterie.ui.login

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseAppRequest

class BindWeChatRequest protected constructor() : BaseAppRequest("v2/user/wechat") {

    @Keep
    enum class BindWxMethod(val arg: String) {
        APP("app"),
        QRCONNECT("qrconnect"),
        OAUTH("oauth"),
        WXAPP("wxapp")
    }

}
