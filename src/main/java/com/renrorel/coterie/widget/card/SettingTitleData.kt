/*
 * Carries the styling values that SettingTitleHolder applies to a settings title row.
 */
package com.renrorel.coterie.widget.card

import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Only title, color and size are required; a null optional field means the holder leaves that
 * property alone, and widthWrap must be true to change the width.
 */
open class SettingTitleData(val title: String,
                       val color: Int,
                       val size: Float,
                       val marginLeft: Int = 0,
                       val typeface: Typeface = Typeface.DEFAULT,
                       val enable: Boolean = false,
                       val backgroundColor: Int? = null,
                       val background: Drawable? = null,
                       val padding: Rect? = null,
                       val widthWrap: Boolean? = false,
                       val dot: Boolean = false)
