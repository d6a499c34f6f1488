package com.renrorel.coterie.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPxFloat
import com.renrorel.coterie.extension.screenWidth

/** Blur on the CPU: a box blur run three times over rows and columns, close to a Gaussian. */
object FastBlur {

    fun blur(source: Bitmap, radius: Int, canReuseInBitmap: Boolean): Bitmap {
        val bitmap = if (canReuseInBitmap && source.isMutable) source else source.copy(Bitmap.Config.ARGB_8888, true)
        if (radius < 1) return bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val buffer = IntArray(w * h)
        repeat(3) {
            boxBlur(pixels, buffer, w, h, radius, true)
            boxBlur(buffer, pixels, w, h, radius, false)
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    /** Averages each pixel with its [radius] neighbours on either side, along rows or columns. */
    private fun boxBlur(src: IntArray, dst: IntArray, w: Int, h: Int, radius: Int, rows: Boolean) {
        val lines = if (rows) h else w
        val length = if (rows) w else h
        for (line in 0 until lines) {
            fun index(i: Int) = if (rows) line * w + i.coerceIn(0, length - 1) else i.coerceIn(0, length - 1) * w + line
            var a = 0; var r = 0; var g = 0; var b = 0
            for (i in -radius..radius) {
                val c = src[index(i)]
                a += Color.alpha(c); r += Color.red(c); g += Color.green(c); b += Color.blue(c)
            }
            val n = radius * 2 + 1
            for (i in 0 until length) {
                dst[index(i)] = Color.argb(a / n, r / n, g / n, b / n)
                val out = src[index(i - radius)]
                val inc = src[index(i + radius + 1)]
                a += Color.alpha(inc) - Color.alpha(out)
                r += Color.red(inc) - Color.red(out)
                g += Color.green(inc) - Color.green(out)
                b += Color.blue(inc) - Color.blue(out)
            }
        }
    }
}

/** Blur with RenderScript's intrinsic (radius up to 25); it throws RSRuntimeException where RenderScript is missing. */
object RSBlur {

    fun blur(context: Context, bitmap: Bitmap, radius: Int): Bitmap {
        val rs = RenderScript.create(context)
        try {
            val input = Allocation.createFromBitmap(rs, bitmap)
            val output = Allocation.createTyped(rs, input.type)
            ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)).apply {
                setRadius(radius.coerceIn(1, 25).toFloat())
                setInput(input)
                forEach(output)
            }
            output.copyTo(bitmap)
        } finally {
            rs.destroy()
        }
        return bitmap
    }
}

/**
 * A soft shadow to lay under a card: a translucent rounded shape, blurred at its edges. With
 * [sizeDp] it is a square of that size (a circle when [round]), for an avatar; without, a band as
 * wide as the screen.
 */
fun Context.createShadowBitmap(sizeDp: Float = 0f, round: Boolean = false): Bitmap {
    val blur = dpToPx(8f)
    val width = if (sizeDp > 0f) dpToPx(sizeDp) else screenWidth()
    val height = if (sizeDp > 0f) width else dpToPx(80f)
    val bitmap = Bitmap.createBitmap(width + blur * 2, height + blur * 2, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33000000 }
    val shape = RectF(blur.toFloat(), blur.toFloat(), (width + blur).toFloat(), (height + blur).toFloat())
    val corner = if (round) width / 2f else dpToPxFloat(8f)
    Canvas(bitmap).drawRoundRect(shape, corner, corner, paint)
    return FastBlur.blur(bitmap, blur / 2, true)
}

@JvmName("createShadowBitmapOf")
fun createShadowBitmap(context: Context, sizeDp: Float = 0f, round: Boolean = false): Bitmap =
    context.createShadowBitmap(sizeDp, round)
