package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** The round backdrop of a sign-in day: a gradient from top to bottom through the given colours. */
class SignInIcon @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    fun setColors(vararg colors: Int) {
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors).apply {
            shape = GradientDrawable.OVAL
        }
    }
}
