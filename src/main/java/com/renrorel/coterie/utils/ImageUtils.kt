/*
 * Bundles file and image helpers: an asynchronous HTTP GET handed to an OkHttp callback, writing
 * audio bytes into the attachment's storage folder, opening a file in another app by its MIME
 * type, writing a bitmap as JPEG, and saving an image to the album. saveImageToAlbum either copies
 * a local file directly or first downloads the path through Glide. Both routes end in
 * saveToGallery, which shows a success toast. saveBitmap always reports back on the main thread.
 */
package com.renrorel.coterie.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget as f
import com.bumptech.glide.request.transition.Transition as d
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.notifyGallery as notifyAlbum
import com.renrorel.coterie.extension.saveImgToAlbum
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.editor.EditorFileUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder

object ImageUtils {

    /**
     * 异步请求 url，结果交给 callback
     */
    fun sendRequest(url: String, callback: okhttp3.Callback) {
        val request = okhttp3.Request.Builder().url(url).header(FileTypeColors.headerName, FileTypeColors.headerValue).build()
        // enqueue returns at once; OkHttp calls the callback later on a background thread, not on
        // the main thread.
        com.stainberg.koala.koalahttp.j.a().c().newCall(request).enqueue(callback)
    }

    fun saveAudioBytes(buffer: ByteArray, attr: AttachmentAudio): File {
        val storeDir = AppStorage.audioDir(attr)
        // Encoding keeps separators out of the name, so the file stays inside storeDir: "a
        // b/c.mp3" becomes "a+b%2Fc.mp3". A file that already has that name is overwritten.
        val fileName = URLEncoder.encode(attr.fileName, "UTF-8")
        File(storeDir, fileName).apply {
            writeBytes(buffer)
            return this
        }
    }


    fun openFile(file: File, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        var type = EditorFileUtils.getMimeType(file.absolutePath)
        if (type.isEmpty()) {
            type = "*/*"
        }
        // Needed when context is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        // 判断版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //设置标志
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            //设置FileProvider
            val uri = FileProvider.getUriForFile(context, "com.renrorel.coterie", file)
            // The authority must match a FileProvider the app declares, or getUriForFile throws.
            intent.setDataAndType(uri, type)
        } else {
            intent.setDataAndType(Uri.fromFile(file), type)
        }
        try {
            // Any failure, such as no app for the type, shows a toast instead of crashing.
            context.startActivity(intent)
        } catch (e: Exception) {
            ToastUtils.show(context, context.string(R.string.open_file_error))
        }
    }

    fun saveBitmap(bitmap: Bitmap, path: String, complete: () -> Unit = {}) {
        val saveFile = File(path)
        var bos: BufferedOutputStream? = null
        try {
            bos = BufferedOutputStream(FileOutputStream(saveFile))
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            bos.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                bos?.close()
            } catch (e: Exception) {
            }

            // Runs after the write whether or not it succeeded, so complete is called even when no
            // JPEG was saved.
            Handler(Looper.getMainLooper()).post {
                saveFile.notifyAlbum()
                complete.invoke()
            }
        }
    }


    fun saveImageToAlbum(currentPath: String) {
        val file = File(currentPath)
        if (file.exists() && file.isFile) {
            saveToGallery(file, currentPath)
        } else {
            // A path that is not an existing local file goes to Glide, which downloads it to a
            // cache file; a failed load reaches no callback here, so nothing is shown.
            Glide.with(MyApp.instance)
                    .downloadOnly()
                    .load(currentPath)
                    .into(object : f<File>() {

                        override fun onResourceReady(resource: File, transition: d<in File>?) {
                            saveToGallery(resource, currentPath)
                        }

                    })
        }
    }

    private fun saveToGallery(file: File, path: String) {
        try {
            file.saveImgToAlbum(path)
            ToastUtils.show(string(R.string.photo_save_succeed))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }


}
