/*
 * Draws a circular progress ring: a full background circle plus a round-capped arc that starts at
 * the top and grows with progress. setProgress posts to the main thread and animates from the
 * current value to the new one through a PValue holder. The holder's setP writes progress back
 * into the view and invalidates it, so onDraw repaints on each animated step. onSizeChanged sets
 * the ring's radius and arc bounds, inset by half the stroke width.
 */
package com.renrorel.coterie.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPxFloat as dp
import java.lang.ref.SoftReference
import kotlin.math.min

class ProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(
    context,
    attrs,
    defStyleAttr
) {

    private var radius: Float = 0f
    private var progress: Float = 0f
    private var animator: ObjectAnimator? = null

    private val arcBounds = RectF()

    private val progressHolder = PValue(this)

    private val strokePaint by lazy {
        Paint().apply {
            strokeWidth = context.dp(3f)
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = context.color(R.color.color_DCDCDC)
        }
    }

    private val paint by lazy {
        Paint().apply {
            strokeWidth = strokePaint.strokeWidth
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = context.color(R.color.colorAccent)
        }
    }

    fun reset() {
        progress = 0f
        progressHolder.setP(progress)
    }

    fun setProgress(value: Float) {
        Handler(Looper.getMainLooper()).post {
            // An unchanged value starts no animation. A running animation is ended first, which
            // jumps it to its end value, so the new one starts from the updated progress.
            if (progress != value) {
                animator?.end()
                animator = ObjectAnimator.ofFloat(progressHolder, "p", progress, value)
                    .setDuration(10)

                animator?.start()
            }
        }
    }

    fun setProgressBgColor(@ColorInt color: Int) {
        strokePaint.color = color
    }

    fun setProgressFgColor(@ColorInt color: Int) {
        paint.color = color
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val inset = strokePaint.strokeWidth / 2
        // For example, a 100x80 view with a 6 px stroke gets radius 40 - 3 = 37, so the outer edge
        // of the stroke just touches the shorter side.
        radius = min(w, h) / 2 - inset
        arcBounds.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius)

    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (width <= 0 || height <= 0) return

        canvas?.drawCircle(width / 2f, height / 2f, radius, strokePaint)
        // The sweep is 360 times progress, starting at -90 degrees (12 o'clock), so progress 0.25
        // draws a quarter arc.
        canvas?.drawArc(arcBounds, -90f, 360f * progress, false, paint)
    }

    companion object {
        private class PValue(view: ProgressView) {

            private val viewRef = SoftReference(view)

            @Keep
            fun setP(p: Float) {
                viewRef.get()?.progress = p
                viewRef.get()?.invalidate()
            }

        }
    }
}
