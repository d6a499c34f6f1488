package com.renrorel.coterie.widget.card

import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * A title row of the chat settings, drawn by SettingTitleHolder like any SettingTitleData.
 */
class TitleSubtitle(
        title: String,
        color: Int,
        size: Float,
        marginLeft: Int = 0,
        typeface: Typeface = Typeface.DEFAULT,
        backgroundColor: Int? = null,
        background: Drawable? = null,
        padding: Rect? = null,
        wrapWidth: Boolean = false,
        val topGrayDivisionFirst: Boolean = false,
        val drawableFirst: Boolean = false
) : SettingTitleData(title, color, size, marginLeft, typeface, false, backgroundColor, background, padding, wrapWidth)
