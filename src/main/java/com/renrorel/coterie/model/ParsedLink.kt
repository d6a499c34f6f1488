package com.renrorel.coterie.model

import java.io.Serializable

/** A link parsed into a card (title, description, image). */
class ParsedLink(val href: String? = null) : Serializable {
    var title: String? = null
    var desc: String? = null
    var image_url: String? = null
    var dataType: String? = null

    /** The link as shown, and its text (the title, else the link). */
    val formatHref: String? get() = href
    val formatText: String? get() = title ?: href
}

/** A link or video link being added in the editor. */
class LinkData(
    var url: String? = null,
    var title: String? = null,
    var cover: String? = null,
    linkUrl: String? = null,
    linkName: String? = null,
    descri: String? = null
) : Serializable {
    var videoUrl: String? = null
    var desc: String? = descri

    init {
        if (url == null) url = linkUrl
        if (title == null) title = linkName ?: descri
    }

    @JvmName("putVideoUrl") fun setVideoUrl(value: String?) { videoUrl = value }
    @JvmName("putTitle") fun setTitle(value: String?) { title = value }
    @JvmName("putCover") fun setCover(value: String?) { cover = value }
}

/** A request to parse a video page. */
class ParseHtmlVideo(val getVideoType: Int, val origin_url: String?, val re_url: String?, val html_str: String?)

/** A parsed video page: play url, title and cover. */
class ParseHtmlVideoResponse : Serializable {
    /** The player's video id. */
    var id: String = ""
    var url: String? = null
    var title: String? = null
    var cover: String? = null
    var duration: Double = 0.0
    var size: Long = 0

    fun videoUrl() = url
    fun title() = title
    fun cover() = cover
}
