package com.renrorel.coterie.model

import android.graphics.drawable.Drawable

/**
 * Empty-list placeholder row. Callers name the image, text and height in several ways; each alias
 * feeds the same field. [tip] is the description unless [desc] is given, then it is the button text.
 */
class Empty(
    imgID: Int = 0,
    emptyText: String? = null,
    height: Int? = 0,
    resId: Int = 0,
    imgRes: Int = 0,
    res: Int = 0,
    imageResId: Int = 0,
    desc: String? = null,
    content: String? = null,
    text: String? = null,
    tip: String? = null,
    maxHeight: Int? = null,
    tipDrawable: Drawable? = null,
    val subText: String? = null
) {
    val imgID: Int = listOf(imgID, resId, imgRes, res, imageResId).firstOrNull { it != 0 } ?: 0
    val emptyText: String? = emptyText ?: desc ?: content ?: text ?: tip.takeIf { desc == null }
    val height: Int? = maxHeight ?: height
    val operationText: String? = tip.takeIf { desc != null }
    val operationBg: Drawable? = tipDrawable
}
