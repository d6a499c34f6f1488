/*
 * Covers its whole area with a solid fill, except for a centered circle that stays see-through,
 * and edges that circle with a white ring. Each draw rebuilds the circle into one shared Path. It
 * clips that path out of the canvas before the fill and the ring are drawn, so neither paints
 * inside it. The radius comes from the larger side of the view, inset by 3dp.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Region
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getResColor
import kotlin.math.max

class AboveCircleView : View {

    private val path = Path()

    private val fillPaint = Paint()

    private val strokePaint = Paint()

    private val clipXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)

    constructor(context: Context?) : super(context) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    private fun initView() {
        // Drawing through a software layer lets the path clip in onDraw apply on older API levels
        // as well.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        setWillNotDraw(false)
        fillPaint.apply {
            isAntiAlias = true
            color = context.getResColor(R.color.color_FBFBFB)
            style = Paint.Style.FILL
        }
        strokePaint.apply {
            isAntiAlias = true
            color = com.renrorel.coterie.extension.colorOf(R.color.color_FFFFFF)
            style = Paint.Style.STROKE
            strokeWidth = context.dpToPx(3f).toFloat()
        }
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // 取宽高中较大者作为直径
        val max = max(measuredWidth, measuredHeight)
        // The radius is inset by the 3dp stroke width. For example, 300x180 px at density 3 gives
        // 150 - 9 = 141 px. Because the larger side sets it, the circle can run past the shorter
        // sides.
        val halfWidthCircle = max / 2f - context.dpToPx(3f)
        path.reset()
        path.addCircle(measuredWidth / 2f, measuredHeight / 2f, halfWidthCircle, Path.Direction.CW)
        // 剪切以小圆为依据的部分

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The clip is set before the ring is drawn, so only the outer half of the 3dp stroke,
            // the part outside the circle, shows.
            canvas?.clipOutPath(path)
        } else {
            @Suppress("DEPRECATION")
            canvas?.clipPath(path, Region.Op.DIFFERENCE)
        }
        // 绘制底色矩形
        canvas?.drawRect(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat(), fillPaint)
        // 绘制圆环
        canvas?.drawCircle(
            measuredWidth / 2f,
            measuredHeight / 2f,
            halfWidthCircle,
            strokePaint
        )
    }

}
