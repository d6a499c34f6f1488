/*
 * Holds app-wide IM settings: SDK identifiers, size bounds for chat images, compiled patterns for
 * markup in message text and the IM app key. Lazy values read MyApp.instance or the current app
 * config on first access, so those must be ready by then.
 */
package com.renrorel.coterie.im

import com.renrorel.coterie.extension.screenWidth
import com.renrorel.appconfig.provider.AppConfigProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.utils.LogUtils
import java.util.regex.Pattern

object ImConfig {
    // IM service app id
    private const val sdkId = 0
    // IM service account type
    private const val sdkCode = 0

    private const val ICON_BASE_URL = "https://assets.example/icon/"

    val maxImageShowWidth by lazy {
        screenWidth(MyApp.instance) - dp2px(MyApp.instance, 176f)
    }

    val minImageShowWidth by lazy {
        dp2px(MyApp.instance, 64f)
    }

    val MAX_IMAGE_UPLOAD_WIDTH by lazy {
        1024L
    }

    val urlPattern =
        Pattern.compile("http(s)?://(www.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?&//=]*)")

    val mentionPattern =
        Pattern.compile("<mention id=\"([^\"]*)\"((?:(?!>).)*?)>((?:(?!</mention>).)*?)</mention>")

    val anchorPattern =
        Pattern.compile("<a href=\"([^\"]*)\"((?:(?!>).)*?)>((?:(?!</a>).)*?)</a>")

    /**
     * Unlike anchorPattern, group 3 here may span several lines.
     */
    private val anchorMultilinePattern =
        Pattern.compile("<a href=\"([^\"]*)\"((?:(?!>).)*?)>([\\s\\S]*?)</a>")

    val boldPattern =
        Pattern.compile("<b>((?:(?!</b>).)*?)</b>")

    val imKey by lazy {
        AppConfigProvider.currentConfig().thirdSdkKey.im_app_key
    }

}
