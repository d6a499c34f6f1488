package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.utils.LogUtils

class GradientColorTextView : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private var startColor: Int = colorRes(R.color.color_FFFFFF)
    private var endColor: Int = colorRes(R.color.color_FFFFFF)
    /**
     * This is built while width is still 0. onLayout rebuilds it and sets the shader once the view has been sized.
     */
    private var gradient = LinearGradient(
        0f,
        0f,
        width.toFloat(),
        0f,
        startColor,
        endColor,
        Shader.TileMode.CLAMP
    )

    fun setGradientColors(start: Int, end: Int) {
        // This triggers onLayout, which puts the new gradient on the paint. onLayout rebuilds the
        // gradient across the laid-out width.
        startColor = start
        endColor = end
        requestLayout()
        // The gradient is horizontal from x = 0 to width, and CLAMP holds the end colours beyond
        // that span.
        gradient = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            0f,
            start,
            end,
            Shader.TileMode.CLAMP
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        LogUtils.log("changed = $changed")
        gradient = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            0f,
            startColor,
            endColor,
            Shader.TileMode.CLAMP
        )
        paint.shader = gradient
    }
}
