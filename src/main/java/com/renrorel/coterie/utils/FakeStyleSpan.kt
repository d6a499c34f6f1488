/*
 * A MetricAffectingSpan that applies its typeface both when text is drawn and when it is measured.
 * When the text's current typeface has bold or italic and the new one lacks it, the span fakes
 * that style.
 */
package com.renrorel.coterie.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * 实现自己的 span，按字体样式模拟粗体和斜体
 */
class FakeStyleSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    override fun updateDrawState(drawState: TextPaint) {
        apply(drawState)
    }

    override fun updateMeasureState(paint: TextPaint) {
        apply(paint)
    }

    private fun apply(paint: Paint) {
        val old = paint.typeface
        val oldStyle = old?.style ?: 0
        // These are the style bits set in the old typeface but not in the new one; only these are
        // faked.
        val fake = oldStyle and typeface.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}
