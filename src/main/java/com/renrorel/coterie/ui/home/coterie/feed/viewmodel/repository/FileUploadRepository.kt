package com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository

import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.renrorel.coterie.ui.editor.info.OssTokenCacheConsumer
import com.renrorel.coterie.ui.editor.info.OssTokenFetcher
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.utils.OSSUtils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URLEncoder

/**
 * Uploads a local file of space [identifier] to OSS with the topic STS token (cached like the
 * editor's) and gives the file back with its CDN url in fileUrl. Runs on the io scheduler.
 */
class FileUploadRepository {

    fun upload(identifier: String, file: FileData): Observable<FileData> =
        Observable.just(true)
            .flatMap(OssTokenFetcher)
            .doOnNext(OssTokenCacheConsumer)
            .map { token ->
                val key = OSSUtils.buildObjectKey(token, file.filePath, identifier)
                val name = file.fileName.ifEmpty { File(file.filePath).name }
                val meta = ObjectMetadata()
                meta.setHeader("Content-Disposition", "attachment;filename=${URLEncoder.encode(name, "UTF-8")}")
                OSSUtils.createClient(token).putObject(PutObjectRequest(token.oss_bucket_name, key, file.filePath, meta))
                file.fileUrl = "${token.oss_cdn_url}/$key"
                file
            }
            .subscribeOn(Schedulers.io())

    /** The CDN url of the uploaded file at [filePath]. */
    fun upload(identifier: String, filePath: String): Observable<String> =
        upload(identifier, FileData().apply { this.filePath = filePath }).map { it.fileUrl ?: "" }
}
