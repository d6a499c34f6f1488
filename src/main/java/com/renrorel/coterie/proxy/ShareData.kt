/*
 * Pairs the share target and type with optional coterie, punch, topic, app, image or VIP payloads.
 */
package com.renrorel.coterie.proxy

import androidx.annotation.Keep

@Keep
data class ShareData(
        val shareTo: String,
        val shareType: String,
        val shareCoterie: ShareCoterie? = null,
        val sharePunch: SharePunch? = null,
        val shareTopic: ShareTopic? = null,
        val shareApp: ShareApp? = null,
        val longImagePath: ShareImage? = null,
        val shareVip: ShareVip? = null) {
        /**
         * Declared in the body, so it is left out of equals, hashCode, toString and copy.
         */
        var identifier: String = ""
}
