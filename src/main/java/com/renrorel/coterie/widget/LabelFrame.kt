/*
 * Fades the edges of its first child's content toward transparency wherever that child can still
 * scroll, using a fixed-size band for each edge. onSizeChanged builds a gradient, a DST_IN paint
 * and a rectangle for each of the four edges from the new size. draw paints the children first and
 * then lays the bands over them, but only the bands for directions in which the first child
 * reports it can scroll. The bands need the size data, so onSizeChanged must run before the first
 * draw.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.FrameLayout
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dpToPx as dp

class LabelFrame @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(
    context,
    attrs,
    defStyleAttr
) {

    /**
     * Band sizes in pixels, converted from dp. The right band is the widest: at a density of 3 it
     * is 90 px, against 18 px on the left.
     */
    private val rightFadeWidth = dp(MyApp.instance, 30f)
    private val leftFadeWidth = dp(MyApp.instance, 6f)
    private val topFadeHeight = dp(MyApp.instance, 12f)
    private val bottomFadeHeight = dp(MyApp.instance, 8f)

    private val leftPaint = Paint()
    private val rightPaint = Paint()
    private val topPaint = Paint()
    private val bottomPaint = Paint()

    private var leftGradient: LinearGradient? = null
    private var rightGradient: LinearGradient? = null
    private var topGradient: LinearGradient? = null
    private var bottomGradient: LinearGradient? = null

    private var leftRect: RectF? = null
    private var rightRect: RectF? = null
    private var topRect: RectF? = null
    private var bottomRect: RectF? = null

    init {
        // Needed because a ViewGroup otherwise skips its own drawing pass, and the fades are
        // painted in draw.
        setWillNotDraw(false);
        setBackgroundColor(0x00000000)
        // Gives the view its own software layer, so the DST_IN bands scale the alpha of this
        // view's pixels and not of whatever lies behind it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The right band runs from the resource color at its left edge to fully transparent (color
        // 0) at the right padding edge. Under DST_IN the content keeps the gradient's alpha, so it
        // fades out toward the right. Example: w = 300, paddingRight = 0 and a 90 px band give a
        // gradient and rect from x 210 to 300.
        rightGradient =
            LinearGradient(
                w - rightFadeWidth - paddingRight.toFloat(), 0f, w - paddingRight.toFloat(), 0f,
                colorRes(R.color.color_FFFFFF), 0, Shader.TileMode.CLAMP
            )
        rightPaint.shader = rightGradient
        rightPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        rightRect = RectF(
            w - rightFadeWidth - paddingRight.toFloat(), 0f, w - paddingRight.toFloat(), h.toFloat()
        )

        // The left band mirrors it: transparent at x 0 and the resource color at leftFadeWidth. It
        // starts at 0 regardless of paddingLeft.
        leftGradient =
            LinearGradient(
                0f,
                0f,
                leftFadeWidth.toFloat(),
                0f,
                0,
                colorRes(R.color.color_FFFFFF),
                Shader.TileMode.CLAMP
            )
        leftPaint.shader = leftGradient
        leftPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        leftRect = RectF(0f, 0f, leftFadeWidth.toFloat(), h.toFloat())

        // The top and bottom bands span the full width. The top fades in over the first
        // topFadeHeight pixels, and the bottom fades out over the last bottomFadeHeight pixels.
        topGradient =
            LinearGradient(
                0f,
                0f,
                0f,
                topFadeHeight.toFloat(),
                0,
                colorRes(R.color.color_FFFFFF),
                Shader.TileMode.CLAMP
            )
        topPaint.shader = topGradient
        topPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        topRect = RectF(0f, 0f, w.toFloat(), topFadeHeight.toFloat())

        bottomGradient = LinearGradient(
            0f,
            h - bottomFadeHeight.toFloat(),
            0f,
            h.toFloat(),
            colorRes(R.color.color_FFFFFF),
            0,
            Shader.TileMode.CLAMP
        )
        bottomPaint.shader = bottomGradient
        bottomPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        bottomRect = RectF(0f, h - bottomFadeHeight.toFloat(), w.toFloat(), h.toFloat())
    }

    override fun draw(canvas: Canvas?) {
        // Children are drawn first so the bands act on them. DST_IN multiplies alpha, so where
        // bands overlap in a corner the two fades combine.
        super.draw(canvas)
        canvas?.run {
            drawLeftFade(this)
            drawRightFade(this)
            drawTopFade(this)
            drawBottomFade(this)
        }
    }

    private fun drawLeftFade(canvas: Canvas) {
        // The left fade shows once the child has scrolled right of its start.
        if (childCount > 0) {
            val view = getChildAt(0)
            if (view.scrollX > 0) {
                canvas.drawRect(leftRect!!, leftPaint)
            }
        }
    }

    private fun drawRightFade(canvas: Canvas) {
        // canScrollHorizontally(1) is true while more content lies to the right, so the band
        // disappears once the child is scrolled to its end. Only the first child is ever checked.
        if (childCount > 0 && getChildAt(0).canScrollHorizontally(1)) {
            canvas.drawRect(rightRect!!, rightPaint)
        }
    }

    private fun drawTopFade(canvas: Canvas) {
        if (childCount > 0) {
            val view = getChildAt(0)
            if (view.scrollY > 0) {
                canvas.drawRect(topRect!!, topPaint)
            }
        }
    }

    private fun drawBottomFade(canvas: Canvas) {
        if (childCount > 0 && getChildAt(0).canScrollVertically(1)) {
            canvas.drawRect(bottomRect!!, bottomPaint)
        }
    }
}
