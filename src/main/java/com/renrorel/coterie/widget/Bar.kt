/*
 * Draws a filled bar with 16dp rounded corners over the whole view and clips it to a path, so only
 * the part up to the progress width shows. onMeasure sizes the rectangle, setProgress rebuilds the
 * path and setColor changes the paint. Both setters trigger a redraw.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPxFloat as dpFloat
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.utils.LogUtils

class Bar: View {

    private val radius = dpFloat(16f)
    private val rect = RectF()

    private val paintLazy: Lazy<Paint> = lazy {
        Paint().apply { style = Paint.Style.FILL
            this.flags = Paint.ANTI_ALIAS_FLAG
            this.isAntiAlias = true
            color = getColor(MyApp.instance, R.color.colorVoteBar)
        }
    }
    /**
     * The path is created on first use from the current rect. If onDraw comes before any
     * setProgress, the full measured bar shows, and later size changes don't update it.
     */
    private val pathLazy: Lazy<Path> = lazy {
        Path().apply {
            addRect(rect, Path.Direction.CCW)
        }
    }

    private val paint: Paint by paintLazy
    private val path: Path by pathLazy

    constructor(context: Context) : super(context) {
        // Clears the will-not-draw flag so onDraw runs.
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setWillNotDraw(false)
    }

    fun setProgress(progress: Float) {
        LogUtils.log("Bar setProgress progress = $progress")
        path.reset()
        // progress is a pixel width, not a fraction. On a 300px-wide view, 120f shows the left
        // 120px with a straight right edge, and only the top 32dp is drawn.
        path.addRect(0f, 0f, progress, 1.0f * dpFloat(32f), Path.Direction.CCW)
        this.invalidate()
    }

    fun setColor(color: Int) {
        paint.color = color
        this.invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        rect.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        LogUtils.log("onDraw rect = $rect path = $path.")
        super.onDraw(canvas)
        canvas.clipPath(path)
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

}
