package com.renrorel.coterie.proxy

import androidx.annotation.Keep

/** A check-in shared as a WeChat mini program page: title, thumbnail bytes and page path. */
@Keep
data class SharePunch(val title: String, val thumb: ByteArray, val path: String)
