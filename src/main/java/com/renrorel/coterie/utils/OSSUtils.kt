/*
 * Builds OSS clients from server-issued STS credentials and runs uploads as RxJava chains.
 * uploadFile gets its token through OssTokenFetcher and OssTokenCacheConsumer and names the object
 * with buildObjectKey. uploadVideo takes bucket, key, endpoint and credentials from the Base64
 * JSON of a video upload auth. Each chain works on the io scheduler and calls onResult or onError
 * on the main thread.
 */
package com.renrorel.coterie.utils

import android.net.Uri
import android.util.Base64
import androidx.annotation.Keep
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.response.UploadVideoAuthResponse
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.UploadRequest
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.editor.info.OssTokenCacheConsumer
import com.renrorel.coterie.ui.editor.info.OssTokenFetcher
import com.renrorel.coterie.ui.editor.main.FileData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Uploads to Alibaba OSS with the STS tokens the server hands out. */
object OSSUtils {

    /** An STS token and where its uploads go. */
    @Keep
    class OssTokenResponse : BaseResponse() {
        var access_key_id: String? = null
        var access_key_secret: String? = null
        var security_token: String? = null
        var expiration: String? = null
        var oss_endpoint: String? = null
        var oss_bucket_name: String? = null
        var oss_dir_name: String? = null
        var oss_cdn_url: String? = null
    }

    /** Told of an upload's progress, and of its result or error. */
    interface OssUploadCallback {
        /**
         * Called from the thread doing the put, not moved to the main thread; onResult and onError
         * come on the main thread.
         */
        fun onProgress(currentSize: Long, totalSize: Long)
        fun onResult(jsonObject: JsonObject)
        fun onError(errorMessage: String)
    }

    /** A token is used while its expiration ("2020-05-01T10:00:00Z") is a minute or more away. */
    fun isTokenValid(expiration: String?): Boolean {
        if (expiration.isNullOrEmpty()) return false
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            // Example: an expiration of 10:00:00Z checked at 09:59:30Z leaves 30,000 ms, under the
            // 60,000 ms margin, so the result is false; text in another form throws ParseException
            // and also gives false.
            val end = format.parse(expiration)?.time ?: return false
            end - System.currentTimeMillis() > 60_000
        } catch (e: java.text.ParseException) {
            false
        }
    }

    /**
     * A null endpoint becomes an empty string; the three credential fields go to the provider as
     * they are.
     */
    fun createClient(response: OssTokenResponse): OSS = OSSClient(
        MyApp.instance, response.oss_endpoint ?: "",
        OSSStsTokenCredentialProvider(response.access_key_id, response.access_key_secret, response.security_token),
        conf(response.oss_endpoint ?: "")
    )

    /** An endpoint given as an address (no bucket host to make) is sent with that address as its Host. */
    private fun conf(endpoint: String) = ClientConfiguration().apply {
        // Uri.parse gives no host for an endpoint without a scheme, so ipWithHeader is then null.
        ipWithHeader = Uri.parse(endpoint).host
    }

    /** A client from a video upload auth (AccessKeyId, AccessKeySecret, SecurityToken). */
    fun createStsClient(endpoint: String, auth: JSONObject): OSS = OSSClient(
        MyApp.instance, endpoint,
        OSSStsTokenCredentialProvider(
            auth.optString("AccessKeyId"), auth.optString("AccessKeySecret"), auth.optString("SecurityToken")
        ), conf(endpoint)
    )

    fun createVideoClient(endpoint: String, auth: JSONObject): OSS = createStsClient(endpoint, auth)

    /** "<dir>/<identifier>/<time>_<file name>": the token's folder, the space, then the file. */
    fun buildObjectKey(response: OssTokenResponse, path: String, identifier: String): String {
        val name = File(path).name
        // Example: dir "up/", identifier "abc" and path "/sdcard/a.jpg" at time 1000 give
        // "up/abc/1000_a.jpg"; a null dir and an empty identifier give "1000_a.jpg".
        val dir = listOfNotNull(response.oss_dir_name?.trimEnd('/'), identifier.takeIf { it.isNotEmpty() })
        return (dir + "${System.currentTimeMillis()}_$name").joinToString("/")
    }

    /** Uploads a local file, then gives its CDN url as "fileUrl" (type 1). */
    fun uploadFile(path: String, isTopic: Boolean, callback: OssUploadCallback, identifier: String) {
        // put waits inside map, so onResult comes only after the object is stored; any exception
        // from fetching, building or putting ends the chain in onError with its message, or with
        // an empty one.
        Observable.just(isTopic)
            .flatMap(OssTokenFetcher)
            .doOnNext(OssTokenCacheConsumer)
            .map { token ->
                val key = buildObjectKey(token, path, identifier)
                val meta = ObjectMetadata()
                // URLEncoder writes a space as "+", so "my file.pdf" is sent as my+file.pdf.
                meta.setHeader("Content-Disposition", "attachment;filename=${URLEncoder.encode(File(path).name, "UTF-8")}")
                put(createClient(token), PutObjectRequest(token.oss_bucket_name, key, path, meta), callback)
                JsonObject().apply {
                    addProperty("type", 1)
                    addProperty("fileUrl", "${token.oss_cdn_url}/$key")
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onResult(it) }, { callback.onError(it.message ?: "") })
    }

    /** Uploads a video through the server's video upload auth; gives "videoUrl" and "videoId" (type 2). */
    fun uploadVideo(fileData: FileData, callback: OssUploadCallback, identifier: String) {
        UploadRequest.getUploadVideoAuth(
            "CreateUploadVideo", fileData.title, fileData.fileName + fileData.fileExtension,
            fileData.fileSize.toString(), fileData.desc, ""
        )
            .compose(RequestHelper.responseTransformer<UploadVideoAuthResponse>())
            .map { response: UploadVideoAuthResponse ->
                val address = JSONObject(String(Base64.decode(response.uploadAddress, Base64.DEFAULT)))
                // Both values are Base64 JSON; bad Base64 or bad JSON throws and goes to onError.
                val auth = JSONObject(String(Base64.decode(response.uploadAuth, Base64.DEFAULT)))
                // getString throws when Endpoint, FileName or Bucket is missing, which also ends
                // in onError.
                val endpoint = address.getString("Endpoint")
                val fileName = address.getString("FileName")
                // The key is FileName from the address as given, not one from buildObjectKey, and
                // no Content-Disposition is set.
                val request = PutObjectRequest(address.getString("Bucket"), fileName, fileData.filePath, ObjectMetadata())
                put(createVideoClient(endpoint, auth), request, callback)
                JsonObject().apply {
                    addProperty("type", 2)
                    addProperty("videoUrl", "$endpoint/$fileName")
                    addProperty("videoId", response.videoId)
                    addProperty("videoWidth", fileData.width)
                    addProperty("videoHeight", fileData.height)
                    // Unlike uploadFile's result, this one carries the identifier and the video's
                    // width and height.
                    addProperty("identifier", identifier)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onResult(it) }, { callback.onError(it.message ?: "") })
    }

    private fun put(oss: OSS, request: PutObjectRequest, callback: OssUploadCallback) {
        // The progress callback is set before putObject, which waits for the upload and throws on
        // failure, so the calling chain sees the error.
        request.progressCallback = OSSProgressCallback<PutObjectRequest> { _, current, total ->
            callback.onProgress(current, total)
        }
        oss.putObject(request)
    }
}
