package com.renrorel.coterie.widget.loading

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.renrorel.coterie.widget.glide.GlideLoader

/**
 * The picture behind a space's header: the space's background image (the gradient until it has
 * loaded, or when there is none) under a colour layer, [bgColor], whose alpha the screen sets.
 * While the page is pulled down the picture grows with the pull.
 */
class AnnoyingBackground @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    val bgColor: View = View(context)

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(bgColor, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setBackgroundImage(url: String?, gradient: Drawable) {
        if (url.isNullOrEmpty()) {
            image.setImageDrawable(gradient)
        } else {
            GlideLoader.with(context).load(url).placeholder(gradient).error(gradient).into(image)
        }
    }

    /** Follows a pull of [offset] px: the picture is scaled up from its top so that it covers it. */
    @Suppress("UNUSED_PARAMETER")
    fun update(offset: Int, percent: Float) {
        val h = height.takeIf { it > 0 } ?: return
        val scale = 1f + offset.coerceAtLeast(0).toFloat() / h
        image.pivotX = width / 2f
        image.pivotY = 0f
        image.scaleX = scale
        image.scaleY = scale
    }
}
