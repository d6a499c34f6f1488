/*
 * Drives the info editor screen: handleIntent parses a coterie and an ext payload from the
 * intent's data URI, loadData pushes them into LiveData and may fetch a subject, and uploadFiles
 * sends local files to OSS before handing off to bindTripleObservables. Video files (type 2) get
 * credentials from a video auth request, while other files use an OSS token from
 * createTokenObservable, OssTokenFetcher and OssTokenCacheConsumer. Each upload records its result
 * by writing fileUrl and videoId on the FileData object itself, and the completion step inspects
 * those fields. handleIntent should run before loadData, and loadData before uploadFiles, because
 * the object key reads the coterie from coterieLiveData.
 */
package com.renrorel.coterie.ui.editor.info

import android.content.Intent
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.google.gson.Gson
import com.renrorel.coterie.api.response.UploadVideoAuthResponse
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.SpaceActivityRequest
import com.renrorel.coterie.network.req.UploadRequest
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.EditorFileUtils
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.OSSUtils
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Passes the activity to EditorOptions and keeps it for getActivity, bindLifecycle and the
 * failed-upload path.
 */
class EditorPresenter(private val activity: AppBaseActivity) : EditorOptions(activity) {

    /**
     * Parsed in handleIntent and read in loadData; each stays null when the intent has no data URI
     * or Gson is given no text for it.
     */
    private var coterie: Coterie? = null
    private var typeEditorExt: TypeEditorExtModel? = null
    private var createPunchThemeEvent: CreatePunchThemeEvent? = null

    /**
     * Creates the LiveData holders inherited from EditorOptions, so the later ?. writes in
     * loadData reach real objects instead of being skipped.
     */
    init {
        loading = MutableLiveData()
        coterieLiveData = MutableLiveData()
        typeEditorExtLiveData = MutableLiveData()
        punchThemeLiveData = MutableLiveData()
        subjectLiveData = MutableLiveData()
    }

    override fun handleIntent(intent: Intent?) {
        intent?.data?.let { uri ->
            coterie = Gson().fromJson(
                uri.getQueryParameter(IntentKeys.Keys.coterieKey),
                CoterieTypeToken().type
            )
            // The ext parameter is parsed twice, once as TypeEditorExtModel and once as
            // CreatePunchThemeEvent, so both fields come from the same JSON text and loadData
            // picks which one it uses.
            typeEditorExt = Gson().fromJson(
                uri.getQueryParameter(IntentKeys.Keys.extKey),
                TypeEditorExtModelTypeToken().type
            )
            createPunchThemeEvent = Gson().fromJson(
                uri.getQueryParameter(IntentKeys.Keys.extKey),
                CreatePunchThemeEventTypeToken().type
            )
        }
    }

    override fun getActivity(): AppBaseActivity = activity

    override fun loadData() {
        coterieLiveData?.value = coterie
        typeEditorExtLiveData?.value = typeEditorExt
        loading?.value = true
        // When there is no ext model, or its subjectId is null or empty, the parsed punch theme
        // event is published and no subject is requested.
        if (typeEditorExt?.subjectId().isNullOrEmpty()) {
            punchThemeLiveData?.value = createPunchThemeEvent
        } else {
            typeEditorExt?.let { typeExt ->
                if (typeExt.subjectId().isNotEmpty()) {
                    // The subject is requested only when the coterie and its identifier are both
                    // present; errors go to SilentErrorConsumer, so a failed request leaves
                    // subjectLiveData unchanged.
                    coterie?.let { coterie ->
                        coterie.identifier?.let { cid ->
                            val observable =
                                SpaceActivityRequest.updateSubject(cid, typeExt.punchId(), typeExt.subjectId(), true)
                                    .compose(RequestHelper.schedulerTransformer())
                                    .compose(RequestHelper.responseTransformer(cid))
                                    .subscribe({ subject ->
                                        subjectLiveData?.value = subject
                                    }, SilentErrorConsumer)
                            RequestHelper.bindLifecycle(observable, activity)
                        }
                    }
                }
            }
        }
    }

    /**
     * 上传文件
     *
     * @param uploadFiles
     */
    override fun uploadFiles(
        uploadFiles: List<FileData>, tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
        // Each file goes through the block below, its upload running on this io thread inside this
        // chain (bound to the activity below). Completion runs on the main thread and checks
        // whether every file now has a URL or video id.
        val ossObservable = Flowable.fromIterable(uploadFiles)
            .onBackpressureBuffer()
            .subscribeOn(Schedulers.io())
            .doOnNext { fileData ->
                LogUtils.log("uploadFile", "fileData = " + fileData.filePath + " , current thread = " + Thread.currentThread().name)
                // A fileUrl that is already set is preferred over the local path when deciding
                // whether upload is needed, but the upload itself still reads fileData.filePath.
                val filePath = if (fileData.fileUrl.isNullOrEmpty()) fileData.filePath else fileData.fileUrl
                // Only type 2 files that still need upload take the video path. Other files that
                // still need upload go to the plain OSS upload below.
                if (EditorFileUtils.needsOssUpload(filePath) && fileData.type == 2) { // 视频需要做逻辑的转化
                    // Asks for video upload credentials; the name sent is fileName and
                    // fileExtension joined with nothing between them, and the size is sent as its
                    // decimal text.
                    val api = UploadRequest.getUploadVideoAuth(
                        "CreateUploadVideo",
                        fileData.title,
                        "${fileData.fileName}${fileData.fileExtension}",
                        "${fileData.fileSize}",
                        fileData.desc,
                        ""
                    )
                    // Errors from this request, and any exception thrown inside the success lambda
                    // such as bad Base64 or a missing JSON key, reach UploadVideoErrorConsumer and
                    // leave the file without a URL.
                    api.compose(RequestHelper.responseTransformer())
                        .subscribe({ response: UploadVideoAuthResponse ->
                            LogUtils.log("uploadFile", "fileData = " + fileData.filePath + ", current thread = " + Thread.currentThread().name)
                            // uploadAddress and uploadAuth arrive Base64 encoded; each decodes to
                            // JSON text, the first giving Bucket, Endpoint and FileName, the
                            // second the credentials passed to createStsClient.
                            val decodedBytes = Base64.decode(response.uploadAddress, Base64.DEFAULT)
                            val uploadAddress = String(decodedBytes)
                            val decodedBytes_ = Base64.decode(response.uploadAuth, Base64.DEFAULT)
                            val uploadAuth = String(decodedBytes_)
                            val uploadAddressJSON = JSONObject(uploadAddress)
                            val uploadAuthJSON = JSONObject(uploadAuth)
                            val bucket = uploadAddressJSON.getString("Bucket")
                            val endpoint = uploadAddressJSON.getString("Endpoint")
                            val fileName = uploadAddressJSON.getString("FileName")
                            val oss = OSSUtils.createStsClient(endpoint, uploadAuthJSON)
                            try {
                                // Writes the local filePath to the bucket and object name taken
                                // from the decoded address, with default metadata.
                                val put = PutObjectRequest(
                                    bucket, // 使用初始化参数。
                                    fileName, // 使用初始化参数。
                                    fileData.filePath, ObjectMetadata()
                                )
                                // On a ClientException or ServiceException the URL and video id
                                // below are not set.
                                oss.putObject(put)
                            } catch (e: ClientException) {
                                return@subscribe
                            } catch (e: ServiceException) {
                                return@subscribe
                            }
                            // The stored URL joins endpoint and object name with a slash, so
                            // endpoint E and name N give E/N; videoId comes from the auth
                            // response.
                            fileData.fileUrl = "$endpoint/$fileName"
                            fileData.videoId = response.videoId
                            LogUtils.log("uploadFile", "fileData = ${fileData.fileUrl} and ${fileData.videoId}")
                        }, UploadVideoErrorConsumer)
                } else if (EditorFileUtils.needsOssUpload(filePath)) { // 上传
                    // Non-video uploads get their OSS token from createTokenObservable, which
                    // reuses a valid cached token before asking the network.
                    createTokenObservable()
                        .subscribe({ response: OSSUtils.OssTokenResponse ->
                            LogUtils.log("uploadFile", "fileData = " + fileData.filePath + ", current thread = " + Thread.currentThread().name)
                            val oss = OSSUtils.createClient(response)
                            // The local path, held in timestamp, and the coterie identifier (empty
                            // when loadData has not set a coterie) go to OSSUtils.buildObjectKey
                            // to form the object key.
                            val timestamp: String = fileData.filePath
                            val commonFilePath = OSSUtils.buildObjectKey(
                                response, timestamp, "${coterieLiveData?.value?.identifier ?: ""}"
                            )
                            // The display name is the text after the last slash, so /a/b/my
                            // clip.jpg gives my clip.jpg; a path with no slash is used whole.
                            val displayName = if (fileData.filePath.indexOf("/") != -1) fileData.filePath.substring(
                                fileData.filePath.lastIndexOf("/") + 1
                            ) else fileData.filePath
                            // URLEncoder form-encodes the name for the Content-Disposition header
                            // below, so my clip.jpg becomes my+clip.jpg.
                            val displayNameEncoded: String = URLEncoder.encode(displayName)

                            val meta = ObjectMetadata()
                            meta.setHeader("Content-Disposition", "attachment;filename=$displayNameEncoded")
                            try {
                                val put = PutObjectRequest(
                                    response.oss_bucket_name, // 使用初始化参数。
                                    commonFilePath, // 使用初始化参数。
                                    fileData.filePath, meta
                                )
                                oss.putObject(put)
                            } catch (e: ClientException) {
                                return@subscribe
                            } catch (e: ServiceException) {
                                return@subscribe
                            }
                            // Non-video files get a URL made from the CDN base and the object key;
                            // videoId is left as it was.
                            fileData.fileUrl = "${response.oss_cdn_url}/$commonFilePath"
                            LogUtils.log("uploadFile", "fileData = ${fileData.fileUrl} and ${fileData.videoId}")
                        }, OssUploadErrorConsumer)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(FileUploadedConsumer, UploadErrorLogConsumer
            ) {
                // Runs on the main thread after every item has passed doOnNext; if an error
                // reaches UploadErrorLogConsumer instead, this block does not run.
                LogUtils.log("uploadFile", "onComplete")
                // 每个文件都有 fileUrl 或 videoId 才算全部上传
                val allLoaded = uploadFiles.none { fileData ->
                    val id = fileData.videoId
                    val url = fileData.fileUrl
                    // For example, three files where one has neither fileUrl nor videoId make none
                    // return false; an empty uploadFiles list makes allLoaded true, so
                    // bindTripleObservables still runs.
                    val allNotEmpty = !url.isNullOrEmpty() || !id.isNullOrEmpty()
                    allNotEmpty.not()
                }

                // Only a full set of uploaded files continues to bindTripleObservables with both
                // triple observables; otherwise showLoadingDefault(false) is called on the
                // activity.
                if (allLoaded) {
                    bindTripleObservables(tripleObservable, extTripleObservable)
                } else {
                    getActivity().showLoadingDefault(false)
                }
            }
        // Binds the upload subscription to the activity through RequestHelper.bindLifecycle, as
        // loadData does for the subject request.
        RequestHelper.bindLifecycle(ossObservable, activity)
    }

    /**
     * 创建token观察者，从本地取 or 网络获取
     * @return Observable<OssTokenResponse>
     */
    private fun createTokenObservable(): Observable<OSSUtils.OssTokenResponse> {
        // Starts from true, so OssTokenFetcher reads or fetches the topic token;
        // OssTokenCacheConsumer then writes whichever token arrives, cached or new, back to the
        // topic preference.
        return Observable.just(true)
            .flatMap(OssTokenFetcher)
            .doOnNext(OssTokenCacheConsumer)
    }

    override fun onRequestResult(type: Int) {
    }

    override fun uploadTopic(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
    }

    override fun release() {
    }

    override fun saveDraft(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
    }

}
