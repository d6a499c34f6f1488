package com.renrorel.coterie.widget.loading

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ProgressBar
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPxFloat

/**
 * A determinate progress (0 to 100) drawn in one colour: a ring filling clockwise when the view is
 * about square (the pull of a space's home), else a line filling from the start (a web page
 * loading).
 */
class AnnoyingProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ProgressBar(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.colorOf(R.color.colorAccent)
        strokeWidth = dpToPxFloat(context, 2f)
        strokeCap = Paint.Cap.ROUND
    }
    private val bounds = RectF()

    init {
        isIndeterminate = false
        max = 100
    }

    fun setProgressColor(color: Int) {
        paint.color = color
        invalidate()
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        val share = progress.toFloat() / max.coerceAtLeast(1)
        val w = width.toFloat()
        val h = height.toFloat()
        if (h >= w / 2) {
            val half = paint.strokeWidth / 2
            paint.style = Paint.Style.STROKE
            bounds.set(half, half, w - half, h - half)
            canvas.drawArc(bounds, -90f, 360f * share, false, paint)
        } else {
            paint.style = Paint.Style.FILL
            canvas.drawRect(0f, 0f, w * share, h, paint)
        }
    }
}
