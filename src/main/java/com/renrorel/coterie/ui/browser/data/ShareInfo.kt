package com.renrorel.coterie.ui.browser.data

import androidx.annotation.Keep
import java.io.Serializable

/** What a share sends out: the title, a line of text, the link and its picture (share endpoints' data). */
@Keep
data class ShareInfo(
    var title: String? = null,
    var content: String? = null,
    var url: String? = null,
    var image: String? = null
) : Serializable
