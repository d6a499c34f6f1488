package com.renrorel.coterie.widget.audio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPxFloat

/** A ring that fills clockwise from the top with the play progress (0 to 1) of the floating audio. */
class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress = 0f
    private val stroke = dpToPxFloat(context, 2f)
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = context.colorOf(R.color.colorLineBg)
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
        color = context.colorOf(R.color.colorAccent)
    }
    private val bounds = RectF()

    /** Values outside 0..1 (and NaN, from a zero duration) are drawn as an empty or full ring. */
    fun setProgress(progress: Float) {
        this.progress = if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val half = stroke / 2
        bounds.set(half, half, width - half, height - half)
        canvas.drawOval(bounds, track)
        canvas.drawArc(bounds, -90f, 360f * progress, false, arc)
    }
}
