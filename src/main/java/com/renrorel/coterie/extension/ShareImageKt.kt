/*
 * Writes bitmaps to JPEG files and loads share images. Both save functions work on a new thread,
 * optionally recycle the bitmap, then refresh the gallery and call the callback on the main
 * looper. Both loaders fall back to the bundled icon_new resource.
 */
package com.renrorel.coterie.extension

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.notifyGallery as refreshMedia
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.ImageUtils
import com.renrorel.coterie.utils.safeGet as awaitBitmap
import com.renrorel.coterie.widget.glide.GlideApp
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 将Bitmap保存到本地sdcard
 */
fun Bitmap.saveSdcard(filePath: String, callback: FileCallback? = null, recycleOnFinish: Boolean = true) {
    // When recycleOnFinish is true the bitmap is recycled on this thread, so the caller must stop
    // using it after calling.
    val directThread = Thread {
        val file = File(filePath)
        var bos: BufferedOutputStream? = null
        try {
            bos = BufferedOutputStream(FileOutputStream(file))
            compress(Bitmap.CompressFormat.JPEG, 100, bos)
            bos.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                bos?.close()
            } catch (e: Exception) {
            }
            if (recycleOnFinish) {
                recycle()
            }
            // This is posted from the finally block, so the callback fires even after an
            // IOException, possibly with an empty or partial file.
            Handler(Looper.getMainLooper()).post {
                file.refreshMedia()
                callback?.onSaved(file)
            }
        }
    }
    directThread.start()
}

/**
 * 压缩图片并保存到本地Sdcard
 * @param byteSize 目标大小，默认为200K
 * @param recycleOnFinish 是否释放bitmap
 */
fun Bitmap.compressToSdcard(filePath: String, callback: FileCallback? = null,
                                 byteSize: Int = 1024 * 200, recycleOnFinish: Boolean = true) {
    val directThread = Thread {
        val file = File(filePath)
        var bos: BufferedOutputStream? = null
        try {
            var quality = 100
            // Each pass rewrites the whole file, with quality stepping 100, 90 down to 50, and it
            // stops at the first pass whose file is at most byteSize. For example, 350 KB at 100
            // and 180 KB at 90 ends after two passes, and a file still too big at 50 is kept.
            while(quality >= 50) {
                try {
                    // Closes the previous pass's stream before the file is reopened and truncated.
                    bos?.close()
                    bos = BufferedOutputStream(FileOutputStream(file))
                    compress(Bitmap.CompressFormat.JPEG, quality, bos)
                    bos.flush()
                    quality -= 10
                    if (file.length() <= byteSize) {
                        break
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    break
                }
            }
        } finally {
            try {
                bos?.close()
            } catch (e: Exception) {
            }
            if (recycleOnFinish) {
                recycle()
            }
            Handler(Looper.getMainLooper()).post {
                file.refreshMedia()
                callback?.onSaved(file)
            }
        }
    }
    directThread.start()
}

/**
 * 加载图片
 */
fun String.downloadShareImg(): ByteArray {
    // An empty string skips the load. A URL gets a width suffix from appendOssWidth, and a null
    // from awaitBitmap falls back to icon_new.
    val bitmap = if (isNotEmpty()) {
        GlideApp.with(MyApp.instance).asBitmap().load(CoterieTextUtils.appendOssWidth(this, dp(32f))).submit().awaitBitmap() ?:
            BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new)
    } else {
        BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new)
    }

    val stream = ByteArrayOutputStream()
    // Encoded as full-quality PNG into memory, and the bitmap is not recycled here.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
    return stream.toByteArray()
}

fun String.downloadShareImgInFile(): String {
    val filePath = "${AppStorage.directory()}/${UUID.randomUUID()}.jpg"
    // The path is returned at once, but the file is written later in a coroutine, so it may not
    // exist yet when the caller reads it.
    GlobalScope.launch {
        delay(0)
        val bmp = GlideApp.with(MyApp.instance).asBitmap().load(this@downloadShareImgInFile).submit().awaitBitmap() ?:
            BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new)
        ImageUtils.saveBitmap(bmp, filePath)
    }
    return filePath
}
