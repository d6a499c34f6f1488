/*
 * Wraps a blocking OkHttp download in Observable.fromCallable, so the work runs on whatever
 * scheduler the caller subscribes on. A picture already in the cache is used without a request. A
 * download is written to a .part file and then renamed, so a broken transfer leaves nothing under
 * the cached name.
 */
package com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.renrorel.coterie.extension.cachedFilePath
import com.renrorel.coterie.extension.exportToGallery
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads the original of a picture into the cache, reporting the bytes read to [progress]; with
 * isSave the picture is also copied to the album. Gives the file the photo view shows.
 */
class UploadRepository {

    fun downloadFile(url: String, isSave: Boolean, progress: OSSProgressCallback<GetObjectRequest>): Observable<File> =
        Observable.fromCallable {
            val file = File(cachedFilePath(url))
            if (!file.exists()) {
                // This request only goes to progress.onProgress; nothing is sent with it.
                val request = GetObjectRequest("", url)
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body() ?: throw IOException(url)
                    if (!response.isSuccessful) throw IOException(url)
                    // OkHttp gives -1 when the size is unknown, and that value is still passed on
                    // as the total.
                    val total = body.contentLength()
                    val part = File(file.path + ".part")
                    body.byteStream().use { input ->
                        part.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var read = 0L
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                read += n
                                // Called after each chunk with the running count, for example
                                // 8192, then 16384, up to the total.
                                progress.onProgress(request, read, total)
                            }
                        }
                    }
                    part.renameTo(file)
                }
            }
            // This also runs for a cached picture, so saving one already downloaded makes no
            // request.
            if (isSave) file.exportToGallery()
            file
        }
}
