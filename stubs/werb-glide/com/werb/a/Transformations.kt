// Stand-in for the minified Glide transformations of the com.werb libraries (not served): each
// class is a BitmapTransformation whose constructor takes the shape's sizes (pixels of the
// loaded bitmap, except a_2, which takes dp) and colours, and draws the shape with Canvas on top
// of Glide's own rounded-corner and circle crops.
package com.werb.a

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/** Equal, hashed and cache-keyed by class and constructor values. */
abstract class KeyedTransformation(private vararg val values: Any) : BitmapTransformation() {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update((javaClass.name + values.joinToString(",", "(", ")")).toByteArray(Charsets.UTF_8))
    }

    override fun equals(other: Any?) =
        other != null && other.javaClass == javaClass && (other as KeyedTransformation).values.contentEquals(values)

    override fun hashCode() = 31 * javaClass.name.hashCode() + values.contentHashCode()
}

private fun rounded(pool: BitmapPool, bitmap: Bitmap, radius: Float) =
    TransformationUtils.roundedCorners(pool, bitmap, radius, radius, radius, radius)

private fun strokePaint(width: Float, color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = width
    this.color = color
}

/** Crops to a circle and draws a ring of [width] in [color] inside its edge. */
private fun circleWithBorder(pool: BitmapPool, bitmap: Bitmap, outWidth: Int, outHeight: Int, width: Float, color: Int): Bitmap {
    val result = TransformationUtils.circleCrop(pool, bitmap, outWidth, outHeight)
    if (width > 0f) {
        val half = result.width / 2f
        Canvas(result).drawCircle(half, half, half - width / 2f, strokePaint(width, color))
    }
    return result
}

/** Rounded corners of [radius] dp. */
class a_2 private constructor(private val radius: Float) : KeyedTransformation(radius) {
    constructor(context: Context, radius: Float) : this(radius * context.resources.displayMetrics.density)

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int) =
        rounded(pool, toTransform, radius)
}

/** A circle with a border of [borderWidth] in [borderColor]. */
class b(private val borderWidth: Float, private val borderColor: Int) : KeyedTransformation(borderWidth, borderColor) {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int) =
        circleWithBorder(pool, toTransform, outWidth, outHeight, borderWidth, borderColor)
}

/**
 * A circle with a border of [borderWidth] in [borderColor], and inside it a ring of [gapWidth] in
 * [gapColor] (transparent when 0) between the border and the picture.
 */
class c(
    private val borderWidth: Float,
    private val borderColor: Int,
    private val gapWidth: Float,
    private val gapColor: Int,
) : KeyedTransformation(borderWidth, borderColor, gapWidth, gapColor) {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val result = circleWithBorder(pool, toTransform, outWidth, outHeight, borderWidth, borderColor)
        if (gapWidth > 0f) {
            val half = result.width / 2f
            val paint = strokePaint(gapWidth, gapColor).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
            Canvas(result).drawCircle(half, half, half - borderWidth - gapWidth / 2f, paint)
        }
        return result
    }
}

/** A circle with a white border of [borderWidth]. */
class d(private val borderWidth: Float) : KeyedTransformation(borderWidth) {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int) =
        circleWithBorder(pool, toTransform, outWidth, outHeight, borderWidth, Color.WHITE)
}

/** A circle. */
class e : KeyedTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight)
}

/** Rounded corners of [radius] with a border of [borderWidth] in [borderColor] along them. */
class f(
    private val radius: Float,
    private val borderWidth: Float,
    private val borderColor: Int,
) : KeyedTransformation(radius, borderWidth, borderColor) {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val result = rounded(pool, toTransform, radius)
        if (borderWidth > 0f) {
            val inset = borderWidth / 2f
            val rect = RectF(inset, inset, result.width - inset, result.height - inset)
            val r = (radius - inset).coerceAtLeast(0f)
            Canvas(result).drawRoundRect(rect, r, r, strokePaint(borderWidth, borderColor))
        }
        return result
    }
}

/** Each corner rounded by its own radius: top left, top right, bottom right, bottom left. */
class g(
    private val topLeft: Float,
    private val topRight: Float,
    private val bottomRight: Float,
    private val bottomLeft: Float,
) : KeyedTransformation(topLeft, topRight, bottomRight, bottomLeft) {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(pool, toTransform, topLeft, topRight, bottomRight, bottomLeft)
}

/** Rounded corners of [radius]. */
class h(private val radius: Float) : KeyedTransformation(radius) {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int) =
        rounded(pool, toTransform, radius)
}
