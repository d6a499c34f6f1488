/*
 * Draws a rounded rectangle that fills the view with the colours in color. Setting color triggers
 * a redraw, and an empty array draws nothing.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/** A rounded swatch of a theme: its colours as a top-left to bottom-right gradient, one colour filling it plainly. */
class ShadeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    var color: IntArray = intArrayOf()
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (color.isEmpty()) return
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        if (color.size == 1) {
            // The paint is reused across draws, so the shader left by an earlier gradient must be
            // cleared or it would override the plain colour.
            paint.shader = null
            paint.color = color[0]
        } else {
            paint.shader = LinearGradient(0f, 0f, bounds.right, bounds.bottom, color, null, Shader.TileMode.CLAMP)
        }
        // The corner radius is an eighth of the shorter side: an 80 by 40 view gets 5.
        val radius = minOf(bounds.width(), bounds.height()) / 8f
        canvas.drawRoundRect(bounds, radius, radius, paint)
    }
}
