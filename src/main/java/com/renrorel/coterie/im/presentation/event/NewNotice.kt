/*
 * Gson target for interact and notification notices, keeping extra as a string map.
 */
package com.renrorel.coterie.im.presentation.event

import androidx.annotation.Keep

@Keep
class NewNotice(
    val type: String,
    val extra: Map<String, String>
)
