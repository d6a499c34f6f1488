package com.renrorel.coterie.utils

import android.graphics.BitmapFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

/** Reads QR codes from pictures with ZXing. */
object QrCodeUtils {

    /** The code in the picture file at [path]; null when there is no picture or no code. */
    fun decodeQrCode(path: String?): Result? {
        val bitmap = path?.let { BitmapFactory.decodeFile(it) } ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: NotFoundException) {
            null
        }
    }
}
