package com.renrorel.coterie.extension

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Writes the bitmap as a JPEG of at most [maxBytes] to [path], lowering the quality in steps of 10
 * until it fits (or reaches 10), then tells [callback].
 */
fun Bitmap.saveToSdcard(path: String, callback: FileCallback, maxBytes: Int) {
    var quality = 100
    var bytes: ByteArray
    do {
        bytes = ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
        quality -= 10
    } while (bytes.size > maxBytes && quality >= 10)
    val file = File(path)
    file.parentFile?.mkdirs()
    file.writeBytes(bytes)
    callback.onSaved(file)
}
