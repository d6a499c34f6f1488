package com.renrorel.coterie.model

import android.graphics.drawable.Drawable

/**
 * Empty-list placeholder row: an image, a text, an optional sub text and an optional button
 * ([operationText] on [operationBg]); [height] 0 keeps the layout's height.
 */
class Empty(
    val imageResId: Int = 0,
    val emptyText: String? = null,
    val height: Int? = 0,
    val operationText: String? = null,
    val operationBg: Drawable? = null,
    val subText: String? = null
)
