/*
 * Draws an ImageSpan's drawable with its middle aligned to the middle of the line's glyphs, then
 * shifts it down by transYSize pixels.
 */
package com.renrorel.coterie.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class OffsetImageSpan(
    d: Drawable?,
    verticalAlignment: Int,
    private val transYSize: Int = 0,
    source: String = ""
) : ImageSpan(d, source, verticalAlignment) {
    @Override
    override fun draw(canvas: Canvas?, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint?) {
        val b = drawable
        // A null paint throws here.
        val fm = paint?.fontMetricsInt!!
        // Example: y 40, ascent -30, descent 8 gives (80 - 22) / 2 = 29; a bounds bottom of 20
        // gives 29 - 10 = 19, plus transYSize.
        val translateY = (y + y + fm.descent + fm.ascent) / 2 - b.bounds.bottom / 2 + transYSize
        canvas?.save()
        canvas?.translate(x, translateY.toFloat())
        b.draw(canvas)
        canvas?.restore()
    }
}
