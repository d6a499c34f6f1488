package com.renrorel.coterie.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.Transformation
import com.renrorel.coterie.R

/*
 * One home for the shape backgrounds the screens build in code: a rounded rectangle, filled
 * and/or stroked, or filled with a gradient. Radii and widths are in pixels; [radii] gives the
 * eight corner radii (top-left x/y first, clockwise). The other names callers use are import
 * aliases of these (one name, roundedDrawable, whether filled, stroked or a gradient). The context is not needed to build a shape; the forms that take one keep
 * the callers' calls as written.
 */

/** A rounded rectangle with a [strokeWidth] outline of [strokeColor], filled with [color]. */
fun roundedDrawable(radius: Number, strokeWidth: Number, strokeColor: Int, color: Int = Color.TRANSPARENT) =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius.toFloat()
        setColor(color)
        if (strokeWidth.toFloat() > 0f) setStroke(strokeWidth.toInt().coerceAtLeast(1), strokeColor)
    }

/** A rounded rectangle filled with [color]. */
fun roundedDrawable(radius: Number, color: Int) = roundedDrawable(radius, 0, Color.TRANSPARENT, color)

/** A rectangle with its own radius at each corner, filled with [color]. */
fun roundedDrawable(radii: FloatArray, color: Int) = GradientDrawable().apply {
    cornerRadii = radii
    setColor(color)
}

/** A rounded rectangle filled with a gradient of [colors] along [orientation]. */
fun roundedDrawable(radius: Number, colors: IntArray, orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT) =
    GradientDrawable(orientation, colors).apply { cornerRadius = radius.toFloat() }

/** A gradient rectangle with a [strokeWidth] outline of [strokeColor]. */
fun roundedDrawable(radius: Number, strokeWidth: Number, strokeColor: Int, colors: IntArray,
                     orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT) =
    roundedDrawable(radius, colors, orientation).apply { setStroke(strokeWidth.toInt(), strokeColor) }

// The same shapes, as the callers call them on a context or with one

fun Context?.roundedDrawable(radius: Number, strokeWidth: Number, strokeColor: Int, color: Int = Color.TRANSPARENT) =
    com.renrorel.coterie.extension.roundedDrawable(radius, strokeWidth, strokeColor, color)

fun Context?.roundedDrawable(radius: Number, color: Int) =
    com.renrorel.coterie.extension.roundedDrawable(radius, color)

fun Context?.roundedDrawable(radii: FloatArray, color: Int) =
    com.renrorel.coterie.extension.roundedDrawable(radii, color)

fun Context?.roundedDrawable(radius: Number, colors: IntArray, orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT) =
    com.renrorel.coterie.extension.roundedDrawable(radius, colors, orientation)

@JvmName("roundedDrawableFor1")
fun roundedDrawable(context: Context?, radius: Number, strokeWidth: Number, strokeColor: Int, color: Int = Color.TRANSPARENT) =
    roundedDrawable(radius, strokeWidth, strokeColor, color)

@JvmName("roundedDrawableFor2")
fun roundedDrawable(context: Context?, radius: Number, color: Int) = roundedDrawable(radius, color)

@JvmName("roundedDrawableFor3")
fun roundedDrawable(context: Context?, radii: FloatArray, color: Int) = roundedDrawable(radii, color)

fun Context?.roundedDrawable(radius: Number, strokeWidth: Number, strokeColor: Int, colors: IntArray,
                              orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT) =
    com.renrorel.coterie.extension.roundedDrawable(radius, strokeWidth, strokeColor, colors, orientation)

@JvmName("roundedDrawableFor4")
fun roundedDrawable(context: Context?, radius: Number, colors: IntArray, orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT) =
    roundedDrawable(radius, colors, orientation)

/** A view's background as a rounded rectangle (see [roundedDrawable]). */
fun View.setRoundedBackground(radius: Number, color: Int) {
    background = roundedDrawable(radius, color)
}

fun View.setRoundedBackground(radius: Number, strokeWidth: Number, strokeColor: Int, color: Int = Color.TRANSPARENT) {
    background = roundedDrawable(radius, strokeWidth, strokeColor, color)
}

fun View.setRoundedBackground(radii: FloatArray, color: Int) {
    background = roundedDrawable(radii, color)
}

fun View.setRoundedBackground(radius: Number, colors: IntArray, orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT) {
    background = roundedDrawable(radius, colors, orientation)
}

/** A view's background as a gradient through [colors], with square corners. */
fun View.loadBackgroud(colors: IntArray, orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.LEFT_RIGHT) =
    setRoundedBackground(0, colors, orientation)

/** The space-icon placeholder as a Glide request, given the same [transformation] as the icon it stands in for. */
fun Context.placeholder(transformation: Transformation<Bitmap>? = null): RequestBuilder<Drawable> {
    val request = Glide.with(this).load(R.drawable.quanzi_placeholder)
    return if (transformation == null) request else request.transform(transformation)
}
