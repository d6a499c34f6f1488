/*
 * Describes a long image by file path, optionally tied to a Topic.
 */
package com.renrorel.coterie.proxy

import androidx.annotation.Keep
import com.renrorel.coterie.model.Topic

@Keep
data class ShareImage (
        val longImagePath: String,
        val topic: Topic? = null
)
