/*
 * Draws five stars in a row and turns touches along the row into a mark. onTouchEvent maps the
 * touch's x to a star count, and setStarMark clamps the mark, stores it, redraws and tells the
 * listener. onDraw lights the mark divided by 20, truncated, in stars. For each star, starPath
 * rebuilds one shared Path just before it is drawn. onMeasure sizes the view to the five stars,
 * their four gaps and the padding.
 */
package com.renrorel.coterie.widget.punch

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Five stars for a course rating. The mark runs from 0 to 100, each star being worth 20; a touch
 * marks the stars up to the touched one (when touch is allowed) and tells the listener.
 */
class RatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Called with the clamped mark after every setStarMark, whether a touch or other code set it.
     */
    interface OnStarChangeListener {
        fun onStarChanged(rating: Double)
    }

    /**
     * Stays within 0..100 because setStarMark clamps it. Touches only set multiples of 20, but
     * code may set any value in range, e.g. 50, which draws two lit stars.
     */
    var starMark: Double = 0.0
        private set

    private var touchAble = true
    private var listener: OnStarChangeListener? = null
    private val starSize = dpToPx(context, 24f)
    private val gap = dpToPx(context, 6f)
    private val onPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.colorOf(R.color.colorAccent) }
    private val offPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.colorOf(R.color.colorLineBg) }
    /**
     * One path serves every star: starPath resets and refills it, so each star must be drawn
     * before the next starPath call.
     */
    private val star = Path()

    fun setStarMark(mark: Double) {
        // Out-of-range marks are clamped before they are stored, e.g. 130 becomes 100 and -5
        // becomes 0.
        starMark = mark.coerceIn(0.0, 100.0)
        invalidate()
        listener?.onStarChanged(starMark)
    }

    fun setTouchAble(touchAble: Boolean) {
        this.touchAble = touchAble
    }

    fun setOnStarChangeListener(listener: OnStarChangeListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is five stars, four gaps and the side padding, e.g. 5 × 24dp + 4 × 6dp = 144dp
        // before padding. resolveSize lets an exact or smaller parent spec win.
        setMeasuredDimension(
            resolveSize(STARS * starSize + (STARS - 1) * gap + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(starSize + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets the event go to the parent, and no stars change.
        if (!touchAble) return false
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            val x = (event.x - paddingLeft).coerceAtLeast(0f)
            // ceil over a slot of one star plus one gap picks the star under x, e.g. with 30dp
            // slots x = 45dp gives ceil(1.5) = 2 stars, mark 40. The clamp makes x = 0 mark one
            // star and a touch past the end mark five.
            val stars = ceil(x / (starSize + gap)).toInt().coerceIn(1, STARS)
            // Only a changed mark is set, so dragging within one star does not notify the listener
            // on every MOVE.
            if (stars * 20.0 != starMark) setStarMark(stars * 20.0)
            return true
        }
        // UP is consumed as well; other actions such as CANCEL return false.
        return event.action == MotionEvent.ACTION_UP
    }

    override fun onDraw(canvas: Canvas) {
        val lit = (starMark / 20).toInt()
        for (i in 0 until STARS) {
            val left = paddingLeft + i * (starSize + gap).toFloat()
            starPath(left + starSize / 2f, paddingTop + starSize / 2f, starSize / 2f)
            canvas.drawPath(star, if (i < lit) onPaint else offPaint)
        }
    }

    /**
     * Ten points 36° apart, starting straight up at -90°. Even points sit on radius r and odd
     * points on 0.45 r, so joining and closing them gives a five-pointed star.
     */
    private fun starPath(cx: Float, cy: Float, r: Float) {
        star.reset()
        for (p in 0 until 10) {
            val radius = if (p % 2 == 0) r else r * 0.45f
            val angle = Math.toRadians(-90.0 + p * 36.0)
            val x = cx + (radius * cos(angle)).toFloat()
            val y = cy + (radius * sin(angle)).toFloat()
            if (p == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close()
    }

    companion object {
        private const val STARS = 5
    }
}
