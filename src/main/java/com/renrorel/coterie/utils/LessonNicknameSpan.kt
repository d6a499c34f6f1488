/*
 * Nickname span that draws its text bold in fillColor; the constructor color, builder, start and s
 * are not read when it draws.
 */
package com.renrorel.coterie.utils

import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan

class LessonNicknameSpan(
    color: Int,
    private val builder: SpannableStringBuilder,
    private val fillColor: Int,
    private val start: Int,
    private val s: String
) : ForegroundColorSpan(color) {

    override fun updateDrawState(ds: TextPaint?) {
        ds?.isFakeBoldText = true
        ds?.color = fillColor
    }
}
