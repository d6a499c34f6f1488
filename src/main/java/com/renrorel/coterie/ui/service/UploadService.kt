/*
 * Publishes a topic that was saved for a space, in the background. It reads the stored record,
 * uploads the record's local files one at a time, then sends the topic with the uploaded urls.
 * Each start names a space identifier. The running set allows one upload per space, and the
 * service stops itself when none is left. Progress and outcome go out as UploadEvent on the
 * EventBus. Meanwhile the stored record is marked as uploading, reset for a retry on failure, or
 * deleted on success.
 */
package com.renrorel.coterie.ui.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.R
import com.renrorel.coterie.db.UploadTopic
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.ui.editor.UploadAttachmentObject
import com.renrorel.coterie.ui.editor.VoteListTypeToken
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.coterie.feed.FileDataListToken
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.OSSUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

/**
 * Publishes the topic the editor left in UploadTopic for a space: uploads its local files to OSS,
 * then posts the topic (a new one, or an edit of topicId). isUpload is 2 while it runs, 0 after a
 * failure (the feed offers a retry); the record is deleted once the topic is published.
 * UploadEvent tells the screens of the progress and the result.
 */
class UploadService : Service() {

    private val repository by lazy { TopicEditorRepository() }
    /**
     * Identifiers with an upload in flight. It is touched only on the main thread: in
     * onStartCommand and in the subscribe callbacks, which run after observeOn(mainThread).
     */
    private val running = mutableSetOf<String>()
    /**
     * Holds every upload chain so that onDestroy can cancel any still running.
     */
    private val disposables = CompositeDisposable()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val identifier = intent?.getStringExtra(IDENTIFIER)
        // A second start for a space that is already uploading is dropped rather than sending the
        // topic twice.
        if (identifier.isNullOrEmpty() || !running.add(identifier)) return START_NOT_STICKY
        // The record is read and marked isUpload = 2 on the io thread, before upload runs on the
        // main thread.
        disposables.add(repository.getUploadTopic(identifier).toObservable()
            .subscribeOn(Schedulers.io())
            .doOnNext { it.isUpload = 2; repository.saveUploadTopic(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { upload(identifier, it) }
            .subscribe({ (record, topic) ->
                Schedulers.io().scheduleDirect { repository.deleteUploadTopic(record) }
                // The deletion runs on io and is not awaited. The success event carries the
                // published topic at 100 percent.
                post(UploadEvent(identifier, record.id.toLong(), UpLoad.succeed, 100, topic, stringOf(R.string.publish_success)))
                finished(identifier)
            }, {
                LogUtils.log("UploadService", "upload of $identifier failed: ${it.message}")
                Schedulers.io().scheduleDirect {
                    try {
                        // Read again because the failing step may come before any record was
                        // produced, leaving none in hand here.
                        repository.getUploadTopic(identifier).blockingGet().let { record ->
                            record.isUpload = 0
                            repository.saveUploadTopic(record)
                        }
                    } catch (e: Exception) {
                        // No record left: nothing to offer again.
                    }
                }
                // The failure event has no record id (0) and passes the error message on to the
                // screens.
                post(UploadEvent(identifier, 0, UpLoad.failed, 0, null, it.message))
                finished(identifier)
            }))
        return START_NOT_STICKY
    }

    private fun upload(identifier: String, record: UploadTopic): Observable<Pair<UploadTopic, Topic>> {
        val files: List<FileData> =
            if (record.fileList.isEmpty()) emptyList() else AppConfig.gson.fromJson(record.fileList, FileDataListToken().type)
        post(UploadEvent(identifier, record.id.toLong(), UpLoad.start, 0))
        // concatMap uploads files strictly one after another, so toList returns them in their
        // original order.
        return Observable.fromIterable(files.withIndex())
            .concatMap { (index, file) -> uploadFile(identifier, record, file, index, files.size) }
            .toList().toObservable()
            .flatMap { uploaded ->
                val att = UploadAttachmentObject.Companion.Att()
                // i counts across the whole list, not within one type. With files [image, video,
                // image], the images are built with 0 and 2 and the video with 1. Type 0 is an
                // image, 2 a video, 3 an audio, and anything else a plain file.
                uploaded.forEachIndexed { i, data ->
                    when (data.type) {
                        0 -> (att.images ?: mutableListOf<AttachmentImage>().also { att.images = it }).add(AttachmentImage(i, data))
                        2 -> (att.videos ?: mutableListOf<AttachmentVideo>().also { att.videos = it }).add(AttachmentVideo(i, data))
                        3 -> (att.audios ?: mutableListOf<AttachmentAudio>().also { att.audios = it }).add(AttachmentAudio(i, data))
                        else -> (att.files ?: mutableListOf<AttachmentFile>().also { att.files = it }).add(AttachmentFile(i, data))
                    }
                }
                // The title, labels, area and vote the editor left in the record go up with the content.
                val body = UploadAttachmentObject(att, record.content).apply {
                    title = record.title
                    labels = record.tags.takeIf { it.isNotEmpty() }
                        ?.let { AppConfig.gson.fromJson<List<Label>>(it, object : TypeToken<List<Label>>() {}.type) }?.map { it.id }
                    partition = record.partitionId.takeIf { it.isNotEmpty() }
                    vote = record.vote.takeIf { it.isNotEmpty() }
                        ?.let { AppConfig.gson.fromJson<List<Vote>>(it, VoteListTypeToken().type) }?.firstOrNull()
                }
                // An empty topicId means a new topic; otherwise the request edits the topic with
                // that id.
                val request = if (record.topicId.isEmpty()) TopicRequest.uploadAttachment(identifier, body)
                else TopicRequest.uploadTopicAttachment(identifier, record.topicId, body)
                request.compose(RequestHelper.response<Topic>(identifier))
            }
            .map { record to it }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /** One file to OSS, unless it has a url already; progress counts the files done so far. */
    private fun uploadFile(identifier: String, record: UploadTopic, file: FileData, index: Int, count: Int): Observable<FileData> {
        // A file that already has a url, or that has no local path, passes through unchanged
        // without any upload.
        if (!file.fileUrl.isNullOrEmpty() || file.filePath.isNullOrEmpty()) return Observable.just(file)
        return Observable.create { emitter ->
            val callback = object : OSSUtils.OssUploadCallback {
                override fun onProgress(currentSize: Long, totalSize: Long) {
                    // This file's own percent. A totalSize of 0 gives 0, which avoids dividing by
                    // zero.
                    val part = if (totalSize > 0) currentSize * 100 / totalSize else 0
                    // Overall percent across all files. With 4 files, file index 1 half done gives
                    // (1*100 + 50) / 4 = 37 by integer division.
                    post(UploadEvent(identifier, record.id.toLong(), UpLoad.start, ((index * 100 + part) / count).toInt()))
                }

                override fun onResult(jsonObject: JsonObject) {
                    // The url comes back as fileUrl, or videoUrl for video. With neither, fileUrl
                    // becomes null and the file is still emitted.
                    val url = jsonObject.get("fileUrl") ?: jsonObject.get("videoUrl")
                    file.fileUrl = url?.asString
                    emitter.onNext(file)
                    emitter.onComplete()
                }

                override fun onError(errorMessage: String) {
                    // tryOnError drops the error when the chain is already disposed, instead of
                    // passing it to RxJava's global error handler.
                    emitter.tryOnError(IllegalStateException(errorMessage))
                }
            }
            // Type 2 (video) goes through OSSUtils.uploadVideo; every other type goes through
            // OSSUtils.uploadFile with its path.
            if (file.type == 2) OSSUtils.uploadVideo(file, callback, identifier)
            else OSSUtils.uploadFile(file.filePath ?: "", true, callback, identifier)
        }
    }

    private fun post(event: UploadEvent) = EventBus.getDefault().post(event)

    private fun finished(identifier: String) {
        running.remove(identifier)
        // The service ends only after the last space's upload has finished, whether it succeeded
        // or failed.
        if (running.isEmpty()) stopSelf()
    }

    override fun onDestroy() {
        // Disposing the chains stops their events. A record already marked 2 keeps that mark,
        // because no error callback runs on dispose.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val IDENTIFIER = "identifier"
    }
}
