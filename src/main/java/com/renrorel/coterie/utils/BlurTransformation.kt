/*
 * Glide bitmap transformation that shrinks the source by an integer factor and then blurs it.
 * transform draws the source into a pooled ARGB_8888 bitmap scaled by 1/sampling. It then blurs
 * with RSBlur and falls back to FastBlur when RenderScript throws RSRuntimeException.
 */
package com.renrorel.coterie.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.renderscript.RSRuntimeException
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.renrorel.coterie.MyApp
import java.security.MessageDigest

class BlurTransformation @JvmOverloads constructor(
    private val radius: Int = defaultRadius,
    private val sampling: Int = defaultSampling
) : BitmapTransformation() {

    /**
     * Defaults for the JvmOverloads constructor are radius 25 and sampling 1, which means no
     * downsampling.
     */
    companion object {
        private var defaultRadius = 25
        private var defaultSampling = 1
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        // Integer division, so sampling must be at least 1; a 300x201 source with sampling 2 gives
        // a 150x100 bitmap.
        val scaledWidth = width / sampling
        val scaledHeight = height / sampling

        var bitmap = pool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        canvas.scale(1 / sampling.toFloat(), 1 / sampling.toFloat())
        val paint = Paint()
        // Filtering smooths the downscaled drawing when sampling is above 1.
        paint.flags = Paint.FILTER_BITMAP_FLAG
        canvas.drawBitmap(toTransform, 0f, 0f, paint)

        bitmap = try {
            RSBlur.blur(MyApp.instance, bitmap, radius)
        } catch (e: RSRuntimeException) {
            FastBlur.blur(bitmap, radius, true)
        }
        return bitmap
    }
}
