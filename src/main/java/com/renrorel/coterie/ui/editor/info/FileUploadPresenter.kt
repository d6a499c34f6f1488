/*
 * Reads editor settings from the query of the launching intent's URI, publishes them through
 * LiveData and uploads the post's attached files to OSS. handleIntent fills the private fields and
 * must run before loadData, which pushes them into the LiveData objects created in init.
 * uploadFiles walks the files on an io thread: type-2 videos use a server-issued upload address
 * and auth, then get their size read and a cover frame uploaded, while every other file uses an
 * STS token from ossTokenObservable. Each result is written back into its FileData, and the
 * completion handler checks those fields to decide whether to call onUploadDone.
 */
package com.renrorel.coterie.ui.editor.info

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.UploadRequest
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.EditorFileUtils
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.OSSUtils
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Settings arrive as strings from the intent and are converted only in loadData, so until
 * handleIntent runs they hold empty defaults.
 */
class FileUploadPresenter(private val activity: AppBaseActivity) : EditorOptions(activity) {
    private var editParam = ""
    private var contentType = ""
    private var topicFlag = ""
    private var anonymousFlag = ""
    private var maxLength = ""
    private var tagValue = ""

    /** Text the editor starts with; the live editor is handed none. */
    private val contentText: String? = null

    /** Runs once every file has its URL or video id. */
    var onUploadDone: (() -> Unit)? = null

    /** Fetches the coterie the live editor writes in, caching it, and publishes it. */
    private fun loadCoterie(identifier: String) {
        if (identifier.isEmpty()) return
        RequestHelper.bindLifecycle(CoterieStore.loadCoterie(identifier) { coterieLive?.value = it.space }, activity)
    }

    /**
     * The inherited LiveData holders are used with ?. everywhere, so they are created here; a
     * holder left null would silently drop the value loadData sets.
     */
    init {
        enabledLiveData = MutableLiveData()
        contentLiveData = MutableLiveData()
        editParamLiveData = MutableLiveData()
        contentTypeLiveData = MutableLiveData()
        topicFlagLiveData = MutableLiveData()
        anonymousFlagLiveData = MutableLiveData()
        maxLengthLiveData = MutableLiveData()
        tagValueLiveData = MutableLiveData()
    }

    override fun getActivity(): AppBaseActivity {
        return activity
    }

    override fun handleIntent(intent: Intent?) {
        // With no intent or no data URI the fields keep their empty defaults, and loadData would
        // then fail to parse the empty maxLength.
        intent?.data?.let { it ->
            editParam = it.getQueryParameter("edit_para") ?: ""
            // An absent coterie key becomes an empty string, which loadCoterie returns on without
            // a request.
            loadCoterie(it.getQueryParameter(IntentKeys.COTERIE_KEY) ?: "")

            contentType = it.getQueryParameter(IntentKeys.CONTENT_TYPE_KEY) ?: ""
            topicFlag = it.getQueryParameter(IntentKeys.TOPIC_FLAG_KEY) ?: ""
            anonymousFlag = it.getQueryParameter(IntentKeys.ANONYMOUS_FLAG_KEY) ?: ""
            // Only this setting has a non-empty default: with no parameter the limit is 8000.
            maxLength = it.getQueryParameter(IntentKeys.MAX_LENGTH_KEY) ?: "8000"
            tagValue = it.getQueryParameter(IntentKeys.TAG_KEY) ?: ""
        }
    }

    override fun loadData() {
        // Flags become true only for the exact lowercase string "true", so "True" or "1" give
        // false, and maxLength must be a decimal integer string or toInt throws.
        editParamLiveData?.value = editParam
        contentTypeLiveData?.value = contentType
        topicFlagLiveData?.value = topicFlag == "true"
        anonymousFlagLiveData?.value = anonymousFlag == "true"
        maxLengthLiveData?.value = maxLength.toInt()
        contentLiveData?.value = contentText
        tagValueLiveData?.value = tagValue
        enabledLiveData?.value = true
    }

    override fun onRequestResult(count: Int) {}

    override fun uploadFiles(uploadFiles: List<FileData>, tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {
        // The files are emitted one by one on an io thread, and each upload is started from
        // doOnNext while the outer chain only reports start, error and completion.
        val disposable = Flowable.fromIterable(uploadFiles)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .doOnNext { fileData ->
                    LogUtils.log("uploadFile", "fileData = ${fileData.filePath} , current thread = ${Thread.currentThread().name}")
                    // Only a video extension together with type 2 takes the upload-auth route;
                    // every other file, including videos of another type, goes to the plain OSS
                    // upload. Each runs on this io thread inside this chain (bound to the activity
                    // below), so the file is up before the completion check.
                    if (EditorFileUtils.needsOssUpload(fileData.filePath) && fileData.type == 2) {
                        // Asks for a video upload slot, passing the title, the name joined with
                        // its extension (for example "clip" + ".mp4"), and the size as a decimal
                        // string.
                        UploadRequest.getUploadVideoAuth("CreateUploadVideo", fileData.title, fileData.fileName + fileData.fileExtension, fileData.fileSize.toString(), fileData.desc, "")
                                .compose(RequestHelper.responseTransformer())
                                .map {
                                    LogUtils.log("uploadFile", "fileData = ${fileData.filePath}, current thread = ${Thread.currentThread().name}")
                                    // The address and auth come back Base64-encoded; after
                                    // decoding, the address is JSON read for its Bucket, Endpoint
                                    // and FileName keys.
                                    val uploadAddress = String(Base64.decode(it.uploadAddress, Base64.DEFAULT));
                                    val uploadAuth = String(Base64.decode(it.uploadAuth, Base64.DEFAULT));
                                    val address = JSONObject(uploadAddress)
                                    val bucketName = address.getString("Bucket")
                                    val endpoint = address.getString("Endpoint")
                                    val object_key = address.getString("FileName")
                                    val auth = JSONObject(uploadAuth)

                                    val client = OSSUtils.createVideoClient(endpoint, auth);
                                    try {
                                        val put = PutObjectRequest(bucketName, object_key, fileData.filePath, ObjectMetadata())
                                        client.putObject(put)
                                    } catch (e: ClientException) {
                                        // not up: the error below, and no URL nor video id
                                        throw e
                                    } catch (e: ServiceException) {
                                        throw e
                                    }
                                    // The stored URL is the endpoint joined to the object key with
                                    // a slash, and the video id from the same response is kept
                                    // beside it.
                                    fileData.fileUrl = endpoint + "/" + object_key
                                    fileData.videoId = it.videoId
                                    LogUtils.log("uploadFile", "fileData = ${fileData.fileUrl} and ${fileData.videoId}")
                                    fileData
                                }
                                .doOnNext { videoData ->
                                    val mmr = MediaMetadataRetriever()
                                    // Width and height are read from the local file, not from the
                                    // uploaded copy, and are kept on the FileData after the
                                    // retriever is released.
                                    mmr.setDataSource(videoData.filePath)
                                    val width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
                                    val height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
                                    // The cover is named after the video id in the cache
                                    // directory, so a second upload of the same video id
                                    // overwrites the same path.
                                    val imagePath = LogUtils.getCacheDir(MyApp.instance) + "/" + videoData.videoId + ".jpg"
                                    val imageFile = File(imagePath)
                                    val bitmap = mmr.frameAtTime
                                    bitmap?.let { bitmapNotNull ->
                                        var os: BufferedOutputStream? = null
                                        try {
                                            os = BufferedOutputStream(FileOutputStream(imageFile))
                                            // The frame is written as JPEG at quality 100; a
                                            // failed write is only printed, and the stream is
                                            // closed in finally either way.
                                            bitmapNotNull.compress(Bitmap.CompressFormat.JPEG, 100, os)
                                            os.flush()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        } finally {
                                            try {
                                                os?.close()
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }
                                    mmr.release()
                                    videoData.width = width
                                    videoData.height = height
                                    // A cover upload is tried only when the JPEG was written; with
                                    // no frame the video keeps its URL and id but no cover_url.
                                    if (imageFile.exists()) {
                                        // Upload the first frame as the video cover
                                        ossTokenObservable().subscribe({
                                            val client = OSSUtils.createClient(it)
                                            val object_key = OSSUtils.buildObjectKey(it, imagePath, contentText ?: "")
                                            val object_cdn = it.oss_cdn_url + "/" + object_key
                                            // Keeps only the text after the last slash, so
                                            // "/cache/abc.jpg" gives "abc.jpg" for the download
                                            // header.
                                            val fileName = if (imagePath.indexOf("/") != -1) {
                                                imagePath.substring(imagePath.lastIndexOf("/") + 1)
                                            } else {
                                                imagePath
                                            }
                                            // URLEncoder uses form encoding, so a space becomes a
                                            // plus sign: "my clip.jpg" is sent as "my+clip.jpg".
                                            val encodedName = URLEncoder.encode(fileName)
                                            val meta = ObjectMetadata()
                                            meta.setHeader("Content-Disposition", "attachment;filename=$encodedName")
                                            try {
                                                val put = PutObjectRequest(it.oss_bucket_name, object_key, imagePath, meta)
                                                client.putObject(put)
                                                // cover_url is set only after a successful put;
                                                // client and service errors are swallowed, so a
                                                // failed cover leaves the video upload counted as
                                                // done.
                                                videoData.cover_url = object_cdn
                                            } catch (e: ClientException) {
                                            } catch (e: ServiceException) {
                                            }
                                            // The cached JPEG is removed whether or not its upload
                                            // succeeded.
                                            imageFile.delete()

                                        }, {

                                        })
                                    }
                                }
                                .subscribe({
                                }, {
                                    LogUtils.log("uploadFile", " current thread = ${Thread.currentThread().name} , error = ${it.message}")

                                })
                    } else {
                        ossTokenObservable().subscribe({
                            LogUtils.log("uploadFile", "fileData = ${fileData.filePath}, current thread = ${Thread.currentThread().name}")
                            // Every non-video file, and any video whose type is not 2, gets its
                            // key from the token data and the file path, with contentText passed
                            // as an empty string since it is null here.
                            val client = OSSUtils.createClient(it)
                            val object_key = OSSUtils.buildObjectKey(it, fileData.filePath, contentText ?: "")
                            var fileName = URLEncoder.encode(fileData.fileName)
                            val meta = ObjectMetadata()
                            meta.setHeader("Content-Disposition", "attachment;filename=$fileName")
                            try {
                                val put = PutObjectRequest(it.oss_bucket_name, object_key, fileData.filePath, meta)
                                client.putObject(put)
                            } catch (e: ClientException) {
                                // not up: the error below, and no URL
                                throw e
                            } catch (e: ServiceException) {
                                throw e
                            }
                            // The public URL is the CDN base joined to the object key; this is the
                            // http URL the completion check looks for.
                            fileData.fileUrl = it.oss_cdn_url + "/" + object_key
                            LogUtils.log("uploadFile", "fileData = ${fileData.fileUrl} and ${fileData.videoId}")
                        }, {
                            LogUtils.log("uploadFile", " current thread = ${Thread.currentThread().name} , error = ${it.message}")

                        })
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Loading is shown on subscribe and hidden on an outer error or an incomplete
                    // result, but on success it is left showing for onUploadDone to deal with.
                    activity.showLoadingDefault(true)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    it
                }, {
                    LogUtils.log("uploadFile", it.message.toString())
                    activity.showLoadingDefault(false)
                }, {
                    LogUtils.log("uploadFile", "onComplete")
                    // Done only when every file has an http URL or a video id
                    if (uploadFiles.none { "${it.fileUrl}".startsWith("http").not() && it.videoId.isNullOrEmpty() }) {
                        onUploadDone?.let { it() }
                    } else {
                        activity.showLoadingDefault(false)
                    }
                })
        // The subscription is handed to RequestHelper.bindLifecycle with the activity, as
        // loadCoterie does for its request.
        RequestHelper.bindLifecycle(disposable, activity)
    }

    /**
     * Yields an STS token, reusing the cached one when it is still usable and fetching a new one
     * otherwise.
     */
    private fun ossTokenObservable(): Observable<OSSUtils.OssTokenResponse> {
        return Observable.just(true)
                .flatMap {
                    // The seed is always true, so the topic preference key is the one read, and
                    // getOssToken is always asked with true.
                    val cache = LogUtils.getPreference(MyApp.instance, if (it) AppConfig.stsTopicResponseV2 else AppConfig.stsResponseV2, "");
                    // Gson returns null for the empty default, so a missing cache counts as no
                    // token.
                    val model = AppConfig.gson.fromJson<OSSUtils.OssTokenResponse>(cache, OSSUtils.OssTokenResponse::class.java)
                    // A fresh token is fetched when the cache is missing or unparseable, has
                    // expired by OSSUtils.isTokenValid, or lacks the key id or secret.
                    if (null == model || !OSSUtils.isTokenValid(model.expiration) || model.access_key_id.isNullOrEmpty() || model.access_key_secret.isNullOrEmpty()) {
                        UploadRequest.getOssToken(it)
                                .compose(RequestHelper.responseTransformer())
                    } else {
                        Observable.just(model)
                    }
                }
                .doOnNext {
                    // Every token that passes, cached or fresh, is written back under the same
                    // topic key, so the next call reads what this one used.
                    LogUtils.putPreference(MyApp.instance, AppConfig.stsTopicResponseV2, AppConfig.gson.toJson(it))
                }
    }

    /**
     * The topic upload and both draft hooks have empty bodies in this presenter, so file upload is
     * the only network work it starts besides the coterie fetch.
     */
    override fun uploadTopic(tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {}

    override fun clearDraft() {}

    override fun saveDraft(tripleObservable: Observable<Triple<List<Label>, Att, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {}
}
