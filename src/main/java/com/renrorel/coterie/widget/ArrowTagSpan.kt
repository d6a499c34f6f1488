/*
 * Draws a range of text as a filled, rounded tag in its own text size and color, with an optional
 * drawable placed after the text. getSize reports the width the layout reserves, and draw paints
 * the background, bold text and drawable at the x and baseline the layout passes in. Both measure
 * the text at textSize, so the reserved and drawn widths agree.
 */
package com.renrorel.coterie.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.style.ReplacementSpan

class ArrowTagSpan(private val arrowDrawable: Drawable?, private val bgRadius: Float, private val backgroundColor: Int,
                   private val foregroudColor: Int, private val textSize: Int, private val drawPadding: Int,
                   private val padding: Rect) : ReplacementSpan() {
    private val bounds = Rect()
    private val background = GradientDrawable()

    /**
     * The reported width is the text measured at the configured textSize, plus padding and
     * the arrow when present. Returns 0 when there is no paint.
     */
    override fun getSize(paint: Paint?, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (paint == null) return 0
        val oldSize = paint.textSize
        paint.textSize = textSize.toFloat()
        val textWidth = paint.measureText(text, start, end).toInt()
        paint.textSize = oldSize
        val bgWidth = textWidth + padding.left + padding.right
        // The drawable's bounds must be set beforehand, since bounds.right serves as its width.
        // For example, text 100, padding 8 and 8, drawPadding 4 and arrow right 12 give max(116,
        // 124) = 124. Vertical padding is not counted, and fm is left unchanged.
        val arrowWidth = arrowDrawable?.let { padding.left + textWidth + drawPadding + it.bounds.right } ?: 0
        return maxOf(bgWidth, arrowWidth)
    }

    override fun draw(canvas: Canvas?, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint?) {
        paint?.let {
            it.textSize = textSize.toFloat()
            // The background runs from top minus padding.top to bottom plus padding.bottom. Its
            // width covers only the text and horizontal padding, and the drawable is not included
            // in it.
            bounds.set(x.toInt(), top - padding.top, it.measureText(text, start, end).toInt() + x.toInt() + padding.left + padding.right, bottom + padding.bottom)
            background.setColor(backgroundColor)
            background.bounds = bounds
            background.cornerRadius = bgRadius
            background.draw(canvas)
            it.color = foregroudColor
            it.isFakeBoldText = true
            canvas?.drawText(text, start, end, x + padding.left, y.toFloat(), it)

            arrowDrawable?.let { drawable ->
                val fontMetricsInt = it.fontMetricsInt!!
                // center the arrow vertically on the text baseline area
                val transY = (fontMetricsInt.descent + y + y + fontMetricsInt.ascent) / 2 - drawable.bounds.bottom / 2
                // transY places the drawable's middle halfway between ascent and descent. For
                // baseline 50, ascent -30, descent 10 and bounds.bottom 12, the result is
                // (10+50+50-30)/2 - 6 = 34. save and restore confine the translate to this
                // drawable.
                canvas?.save()
                canvas?.translate(x + padding.left + it.measureText(text, start, end).toInt() + drawPadding, transY.toFloat())
                drawable.draw(canvas)
                canvas?.restore()
            }
        }
    }
}
