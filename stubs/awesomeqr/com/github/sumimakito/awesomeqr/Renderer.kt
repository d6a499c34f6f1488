// Stand-in for AwesomeQRCode (not served): the minified renderer. a(option, onSuccess, onError)
// encodes the content with ZXing's QRCodeWriter off the calling thread and draws the modules into
// a square Bitmap of the option's size and colours; either callback is called on that thread.
package com.github.sumimakito.awesomeqr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.github.sumimakito.awesomeqr.a.a_2 as RenderOption
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.Executors

/** The rendered code: a() is its bitmap. */
class RenderResult(private val bitmap: Bitmap?) {
    fun a(): Bitmap? = bitmap
}

object a_2 {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "qr-render").apply { isDaemon = true } }

    @JvmStatic
    fun a(option: RenderOption, onSuccess: (RenderResult) -> Unit, onError: (Exception) -> Unit) {
        worker.execute {
            val bitmap = try {
                render(option)
            } catch (e: Exception) {
                onError(e)
                return@execute
            }
            onSuccess(RenderResult(bitmap))
        }
    }

    private fun render(option: RenderOption): Bitmap {
        val content = option.content
        require(!content.isNullOrEmpty()) { "no content" }
        require(option.size > 0) { "size ${option.size}" }
        val hints = mutableMapOf<EncodeHintType, Any>(
            EncodeHintType.ERROR_CORRECTION to option.errorCorrectionLevel,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        if (option.clearBorder) hints[EncodeHintType.MARGIN] = 0
        // Size 0 gives one matrix cell per module, quiet zone included.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints)
        val size = option.size
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(option.color.background)
        val cell = size.toFloat() / matrix.width
        val inset = cell * (1f - option.dotScale.coerceIn(0f, 1f)) / 2f
        val dark = Paint().apply { color = option.color.dark }
        val light = Paint().apply { color = option.color.light }
        val rect = RectF()
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                rect.set(x * cell + inset, y * cell + inset, (x + 1) * cell - inset, (y + 1) * cell - inset)
                canvas.drawRect(rect, if (matrix.get(x, y)) dark else light)
            }
        }
        return bitmap
    }
}
