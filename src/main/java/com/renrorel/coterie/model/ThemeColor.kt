package com.renrorel.coterie.model

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import java.io.Serializable

/** A space theme colour; colours are hex strings without '#'. */
class ThemeColor : Serializable {
    var id: String? = null
    var element_color: String? = null
    /** The element colour in dark mode. */
    var element_color_dark: String? = null
    var bg_color: String? = null
    var bg_img: String? = null
    // Picker state.
    var type: ColorType? = null
    var size: Int = 0
    var check: Boolean = false

    /** The element colour as an ARGB int. */
    fun color(): Int = parse(element_color)

    /** The element colour with an alpha of two hex digits ("32"). */
    fun color(alpha: String): Int = parse(alpha + element_color.orEmpty().removePrefix("#"))

    /** The theme's gradient: from the element colour to the background colour (the element colour without one). */
    fun covert(): IntArray = intArrayOf(color(), parse(bg_color ?: element_color))

    /** The element colour lightened, for bubbles and cards that carry dark text. */
    fun punchColor(): Int = ColorUtils.blendARGB(Color.WHITE, color(), 0.15f)

    private fun parse(hex: String?): Int =
        try { Color.parseColor("#" + hex.orEmpty().removePrefix("#")) } catch (e: IllegalArgumentException) { Color.BLACK }
}
