package com.renrorel.coterie.proxy

import androidx.annotation.Keep

/** A space's VIP page shared as a WeChat mini program: imageUrl holds the thumbnail bytes. */
@Keep
data class ShareVip(val identifier: String, val title: String, val path: String, val imageUrl: ByteArray)
