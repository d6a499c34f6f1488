/*
 * Draws a WebView clipped to a rectangle whose top two corners are rounded by 10dp while the
 * bottom corners stay square. onSizeChanged records the view size, and onDraw uses that size to
 * rebuild the clip path before every draw.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.webkit.WebView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.dpToPx

class RoundedWebView : WebView {
    private var height: Int = 0
    private var width: Int = 0
    private val clipPath = Path()

    /**
     * Converted once per instance using the application instance rather than the view's context.
     */
    private val cornerRadius = dpToPx(MyApp.instance, 10f).toFloat()
    private val cornerRadii = floatArrayOf(
            cornerRadius, cornerRadius, // top left radius in px
            cornerRadius, cornerRadius, // top right radius in px
            0f, 0f, // bottom right radius in px
            0f, 0f          // bottom left radius in px
    )

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // These fields hold the latest size for onDraw, and both are 0 until the first layout.
        width = w
        height = h
        super.onSizeChanged(w, h, ow, oh)
    }

    override fun onDraw(canvas: Canvas) {
        // Reset is required because addRoundRect appends to the path, so otherwise shapes would
        // pile up across frames.
        clipPath.reset()
        clipPath.addRoundRect(RectF(0F, 0F, width.toFloat(), height.toFloat()), cornerRadii, Path.Direction.CW)
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }
}
