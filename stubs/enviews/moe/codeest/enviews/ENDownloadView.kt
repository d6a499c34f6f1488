// Stand-in for ENViews' download view (not served): a loading ring. b() starts it (state 1), and
// while it shows, an arc turns round a faint circle; state 0 draws only the circle.
package moe.codeest.enviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * Draws only a faint circle, with an arc that turns while state 1 lasts; the ENViews view also
 * draws a download arrow, which this one leaves out.
 */
class ENDownloadView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var currentState = STATE_PRE
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }
    private val oval = RectF()

    /** Starts the loading ring. */
    fun b() {
        currentState = STATE_LOADING
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0f) return
        paint.strokeWidth = size / 12f
        val inset = paint.strokeWidth / 2f
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset)
        paint.alpha = 80
        canvas.drawOval(oval, paint)
        if (currentState == STATE_LOADING) {
            paint.alpha = 255
            val start = (SystemClock.uptimeMillis() % TURN_MILLIS) * 360f / TURN_MILLIS
            canvas.drawArc(oval, start, 90f, false, paint)
            postInvalidateOnAnimation()
        }
    }

    private companion object {
        const val STATE_PRE = 0
        const val STATE_LOADING = 1
        const val TURN_MILLIS = 1000L
    }
}
