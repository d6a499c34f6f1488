package com.renrorel.coterie.utils

import okhttp3.MediaType

/** Keys of the punch editor's saved state and query, and the JSON media type of request bodies. */
object Constants {
    const val TABS = "tabs"
    const val COTERIE = "coterie"
    const val LABEL = "label"
    const val CONTENT_TEXT = "contentText"
    const val SPACE_ACTIVITY = "spaceActivity"
    const val TYPE_EDITOR_EXT_MODEL = "extModel"
    const val PARTITION = "partition"

    val JSON_MEDIA: MediaType? = MediaType.parse("application/json; charset=utf-8")
}
