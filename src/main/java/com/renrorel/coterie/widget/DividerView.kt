/*
 * Draws a divider across the view as a solid bar, a row of dots or a row of dashes, chosen by
 * dividerMode 0, 1 or 2; any other value draws nothing. Mode, colour, gap and dash width come from
 * DividerView XML attributes or the setters, and onDraw reads them each time it runs.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as contextColor

class DividerView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var dividerMode = 0 // solid, dotted, dashed
    private var dividerColor = contextColor(this.context, R.color.color_F4F4F4)
    private var dividerModeSpace = 0f
    private var dividerModeDashWidth = 0f
    private val paint = Paint().apply {
        style = Paint.Style.FILL
        flags = Paint.ANTI_ALIAS_FLAG
    }

    init {
        loadAttributes(attrs)
    }

    /**
     * With null attrs the field initialisers stay in place: mode 0, colour color_F4F4F4, zero gap
     * and zero dash width.
     */
    private fun loadAttributes(attrs: AttributeSet?) {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DividerView)
            dividerMode = typedArray.getInt(R.styleable.DividerView_dividerMode, 0)
            dividerColor = typedArray.getColor(
                R.styleable.DividerView_dividerColor,
                contextColor(context, R.color.color_F4F4F4)
            )
            dividerModeSpace =
                typedArray.getDimension(R.styleable.DividerView_dividerModeSpace, 0f)
            dividerModeDashWidth =
                typedArray.getDimension(R.styleable.DividerView_dividerModeDashWidth, 0f)
            typedArray.recycle()
        }
    }

    /**
     * Each setter only stores its value, which takes effect on the next draw.
     */
    fun setDividerMode(dividerMode: Int) {
        this.dividerMode = dividerMode
    }

    fun setDividerColor(dividerColor: Int) {
        this.dividerColor = dividerColor
    }

    fun setDividerModeSpace(dividerModeSpace: Float) {
        this.dividerModeSpace = dividerModeSpace
    }

    fun setDividerModeDashWidth(dividerModeDashWidth: Float) {
        this.dividerModeDashWidth = dividerModeDashWidth
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        paint.color = dividerColor
        when (dividerMode) {
            0 -> drawSolidLine(canvas)
            1 -> drawDots(canvas)
            2 -> drawDashes(canvas)
        }
    }

    private fun drawSolidLine(canvas: Canvas?) {
        canvas?.drawRect(
            0f,
            0f,
            measuredWidth.toFloat(),
            measuredHeight.toFloat(),
            paint
        )
    }

    private fun drawDots(canvas: Canvas?) {
        canvas?.let {
            // Each dot is a circle whose diameter equals the view height, and dots repeat every
            // height plus gap, truncated to an Int. Example: height 4 and gap 6 give step 10, with
            // centres at x 2, 12 and 22, until startX passes measuredWidth.
            val dotRadius = measuredHeight / 2.0f
            val dotSpace = dividerModeSpace
            for (startX in 0..measuredWidth step (measuredHeight + dotSpace).toInt()) {
                canvas.drawCircle(
                    startX + dotRadius,
                    dotRadius,
                    dotRadius,
                    paint
                )
            }
        }
    }

    private fun drawDashes(canvas: Canvas?) {
        canvas?.let {
            val dashWidth = dividerModeDashWidth
            val dashSpace = dividerModeSpace
            // coerceAtLeast(1) keeps the step at least 1, since Kotlin's step needs a positive
            // value. Example: dash 8 and gap 4 give bars from 0 to 8, 12 to 20 and so on across
            // the width.
            for (startX in 0..measuredWidth step (dashWidth + dashSpace).toInt().coerceAtLeast(1)) {
                canvas.drawRect(
                    startX.toFloat(),
                    0f,
                    startX + dashWidth,
                    measuredHeight.toFloat(), paint
                )
            }
        }
    }

    companion object
}
