package com.renrorel.coterie.extension

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/** Told of a file once it is written. */
interface FileCallback {
    fun onSaved(file: File)
}

/** Writes the bitmap as a JPEG to [path] (its folder made when missing), then tells [callback]. */
fun Bitmap.saveToSdcard(path: String, callback: FileCallback) {
    val file = File(path)
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { compress(Bitmap.CompressFormat.JPEG, 100, it) }
    callback.onSaved(file)
}
