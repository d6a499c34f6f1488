package com.renrorel.coterie.ui.login

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

/**
 * Shows a picture to crop and saves the crop: the centred square for the square and circle modes
 * (a circle is cut round), the whole picture otherwise (CropImageActivity's mode numbers).
 */
class CropRoundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    private var source: Bitmap? = null
    private var mode = 0

    fun setCropImage(bitmap: Bitmap?, cropMode: Int) {
        source = bitmap
        mode = cropMode
        setImageBitmap(bitmap)
    }

    /** Saves the crop as a PNG at [name] (a path, or a file name in the cache folder); gives its path. */
    fun saveCroppedImage(name: String): String {
        val file = if (File(name).isAbsolute) File(name) else File(context.cacheDir, name)
        val bitmap = source ?: return file.path
        val cropped = when (mode) {
            MODE_CIRCLE, MODE_SQUARE -> {
                val side = min(bitmap.width, bitmap.height)
                val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
                if (mode == MODE_CIRCLE) round(square) else square
            }
            else -> bitmap
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    private fun round(square: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(square.width, square.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val half = square.width / 2f
        canvas.clipPath(Path().apply { addCircle(half, half, half, Path.Direction.CW) })
        canvas.drawBitmap(square, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG))
        return out
    }

    private companion object {
        const val MODE_CIRCLE = 1
        const val MODE_SQUARE = 2
    }
}
