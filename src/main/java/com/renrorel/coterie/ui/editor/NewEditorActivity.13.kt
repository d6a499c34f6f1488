package com.renrorel.coterie.ui.editor

import android.annotation.SuppressLint
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.KoalaAudioView
import com.renrorel.coterie.ui.editor.main.KoalaFileView
import com.renrorel.coterie.ui.editor.main.KoalaImageView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.KoalaVideoView
import com.renrorel.coterie.ui.editor.main.KoalaVoteView
import com.renrorel.coterie.widget.picker.view.PickerView
import io.reactivex.Observable
import io.reactivex.functions.Function3
import java.io.File
import java.util.Date
import org.kodein.di.g

class NewEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.c,
    KoalaRichEditorView.EditorCallbacks.d,
    KoalaRichEditorView.EditorCallbacks.e,
    KoalaRichEditorView.EditorCallbacks.f,
    KoalaRichEditorView.EditorCallbacks.g,
    KoalaRichEditorView.EditorCallbacks.h,
    KoalaRichEditorView.EditorCallbacks.j,
    KoalaRichEditorView.EditorCallbacks.k,
    g {

    private var draftText = ""
    private var draftDate: Date? = null
    private var timePicker: PickerView<String>? = null
    private var selectionStart: Int = -1
    private var selectionEnd: Int = -1
    private var linkIndex: Int = -1
    private val linkDialog by lazy { linkDialogFactory() }

    @SuppressLint("CheckResult")
    private fun prepareSubmitData(): Observable<Triple<List<Label>, List<FileData>, String>> {
        return Observable.create<Triple<List<Label>, List<FileData>, String>> { emitter ->
            getFileItems().clear()
            getVoteItems().clear()
            (findViewById<KoalaRichEditorView>(R.id.editor)).allViews.forEach {
                when (it) {
                    is KoalaImageView -> {
                        // A remote fileUrl wins over the local filePath; a view with neither is
                        // left out of the upload.
                        val filePath =
                            it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                                if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                            }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        getFileItems().add(it.fileData)
                    }
                    is KoalaVideoView -> {
                        // Videos here are keyed by videoId rather than fileUrl, so a video counts
                        // as filled once it has either a videoId or a local path.
                        val filePath = it.fileData.videoId.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.videoId
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        getFileItems().add(it.fileData)
                    }
                    is KoalaAudioView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        getFileItems().add(it.fileData)
                    }
                    is KoalaFileView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view

                        getFileItems().add(it.fileData)
                    }
                    is KoalaVoteView -> {
                        getVoteItems().add(it.mData)
                    }
                }
            }
            // Only labels of the normal type that the user has clicked are sent.
            labelAdapterOf(this@NewEditorActivity).dataList.let {
                val labelList = mutableListOf<Label>()
                it.forEach {
                    if (it is Label && it.type_name == LabelType.normal.name && it.isClicked) {
                        labelList.add(it)
                    }
                }
                val triple = Triple(
                    labelList,
                    getFileItems(),
                    buildHtml()
                )
                emitter.onNext(triple)
            }
        }
    }

    /**
     * Order matters: local files are copied in doOnNext before flatMap builds the attachment map,
     * so the map sees the rewritten paths.
     */
    private fun prepareUploadData(): Observable<Triple<List<Label>, Att, String>>{
        //预先分类成map，attachments
        return Observable.create<List<FileData>> {

            getFileItems().clear()
            getVoteItems().clear()

            val localFileList = mutableListOf<FileData>()
            (findViewById<KoalaRichEditorView>(R.id.editor)).allViews.forEach {
                when (it) {
                    is KoalaImageView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        getFileItems().add(it.fileData)
                        // A path starting with "http" (which also covers "https") is treated as
                        // remote and is not copied.
                        if (!filePath.startsWith("http")) {
                            localFileList.add(it.fileData)
                        }
                    }

                    is KoalaFileView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view

                        getFileItems().add(it.fileData)
                        if (!filePath.startsWith("http")) {
                            localFileList.add(it.fileData)
                        }
                    }
                    is KoalaVideoView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        getFileItems().add(it.fileData)
                        if (!filePath.startsWith("http")) {
                            localFileList.add(it.fileData)
                        }
                    }
                    is KoalaAudioView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        getFileItems().add(it.fileData)
                        if (!filePath.startsWith("http")) {
                            localFileList.add(it.fileData)
                        }
                    }
                    is KoalaVoteView -> {
                        getVoteItems().add(it.mData)
                    }
                }
            }
            // getFileItems keeps every non-empty media view in editor order, while localFileList
            // keeps only the local ones that still need copying.
            it.onNext(localFileList)
        }.doOnNext {
            // copy to asset file dir
            it.forEach { fileData ->
                val filePath = "${getStorageRoot()}/${coterieViewModel.coterie?.value?.identifier ?: ""}"
                if (fileData.filePath.isNullOrEmpty()) return@forEach
                // Files already under that directory are skipped, so running this twice does not
                // copy again.
                if (!fileData.filePath!!.startsWith(filePath)) {
                    val fileName = "${fileData.title}${fileData.fileExtension}"
                    val importFile = File(fileData.filePath!!)
                    // Hashing the source path gives each source file its own folder, so two files
                    // with the same title do not overwrite each other. Example: root "/r",
                    // identifier "abc", title "photo", extension ".jpg" gives "/r/abc/<md5 of
                    // source path>/photo.jpg".
                    val copyDirPath = "${filePath}/${fileData.filePath!!.hashMd5()}"
                    val copyDir = File(copyDirPath)
                    if (!copyDir.exists()) copyDir.mkdirs()
                    val copyFile = File(copyDirPath, fileName)
                    if (!copyFile.exists()) copyFile.createNewFile()
                    copyFile(importFile, copyFile)

                    // The same FileData object is also held in getFileItems, so this new path is
                    // what the attachment map and HTML see.
                    fileData.filePath = copyFile.absolutePath
                }
            }

        }.flatMap {
            // The emitted local list is not used here; labels, attachments and HTML are read again
            // from the activity state.
            Observable.zip(
                getClickedNormalLabels(),
                buildAttachmentMap(),
                Observable.just(buildHtml()),
                Function3<List<Label>, Att, String, Triple<List<Label>, Att, String>> { labels, attachments, html ->
                    Triple(labels, attachments, html)
                }
            )
        }
    }

    private fun prepareAttachmentIndex(): Observable<Triple<Any, Any, Any>>{
        /*
        * 1。 prepare file data list
        * 2。 return take data
         */

        return Observable.create<Triple<Any, Any, Any>> {
            val attachments = UploadAttachmentObject.Companion.Att()
            // The index is the position in getFileItems, so it follows document order across all
            // media types, not a count within one type.
            getFileItems().forEachIndexed { index, fileData ->
                when {
                    // Type codes: 0 image, 2 video, 3 audio; every other value, including 1,
                    // becomes a file.
                    fileData.type == 0 -> {
                        // Each category list is created only when its first item appears, so a
                        // type with no items stays null.
                        if (attachments.images == null) {
                            attachments.images = mutableListOf()
                        }
                        attachments.images!!.add(AttachmentImage(index, fileData))
                    }
                    fileData.type == 2 -> {
                        if (attachments.videos == null) {
                            attachments.videos = mutableListOf()
                        }
                        attachments.videos!!.add(AttachmentVideo(index, fileData))
                    }
                    fileData.type == 3 -> {
                        if (attachments.audios == null) {
                            attachments.audios = mutableListOf()
                        }
                        attachments.audios!!.add(AttachmentAudio(index, fileData))
                    }
                    else -> {
                        if (attachments.files == null) {
                            attachments.files = mutableListOf()
                        }
                        attachments.files!!.add(AttachmentFile(index, fileData))
                    }
                }
            }


            // Vote items come from the last editor scan; this method does not rescan the editor.
            val triple = Triple(attachments, getVoteItems(), Any())

            it.onNext(triple)
        }
    }

    @SuppressLint("CheckResult")
    private fun getClickedNormalLabels(): Observable<List<Label>> {
        return Observable.create<List<Label>> { emitter ->

            labelAdapterOf(this@NewEditorActivity).dataList.let {
                val labelList = mutableListOf<Label>()
                it.forEach {
                    if (it is Label && it.type_name == LabelType.normal.name && it.isClicked) {
                        labelList.add(it)
                    }
                }

                emitter.onNext(labelList)
            }
        }
    }

    /**
     * Same type split as prepareAttachmentIndex, but keyed by the stringified global index.
     * Example: image, file, image gives images {"0","2"} and files {"1"}.
     */
    private fun buildAttachmentMap(): Observable<Att> {
        return Observable.create<Att> {
            val attachments = Att()
            getFileItems().withIndex().forEach { indexedValue ->
                val fileData = indexedValue.value
                val index = indexedValue.index
                when {
                    fileData.type == 0 -> {
                        if (attachments.images == null) {
                            attachments.images = mutableMapOf()
                        }
                        attachments.images?.put(index.toString(),
                            AttachmentImage(index, fileData)
                        )
                    }
                    fileData.type == 2 -> {
                        if (attachments.videos == null) {
                            attachments.videos = mutableMapOf()
                        }
                        attachments.videos?.put(index.toString(),
                            AttachmentVideo(index, fileData)
                        )
                    }
                    fileData.type == 3 -> {
                        if (attachments.audios == null) {
                            attachments.audios = mutableMapOf()
                        }
                        attachments.audios?.put(index.toString(),
                            AttachmentAudio(index, fileData)
                        )
                    }
                    else -> {
                        if (attachments.files == null) {
                            attachments.files = mutableMapOf()
                        }
                        attachments.files?.put(index.toString(),
                            AttachmentFile(index, fileData)
                        )
                    }
                }
            }
            it.onNext(attachments)
        }
    }

    /**
     * Unlike the prepare methods, this rebuilds only the file items and leaves the vote items as
     * they were.
     */
    private fun collectLocalFiles(): List<FileData> {
        val localFileList = mutableListOf<FileData>()
        getFileItems().clear()
        (findViewById<KoalaRichEditorView>(R.id.editor)).allViews.forEach {
            when (it) {
                is KoalaImageView -> {
                    val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                        if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                    }
                    if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                    getFileItems().add(it.fileData)
                    if (!filePath.startsWith("http")) {
                        localFileList.add(it.fileData)
                    }
                }
                is KoalaVideoView -> {
                    val filePath = it.fileData.videoId.isNullOrEmpty().let { isEmpty ->
                        if (isEmpty) it.fileData.filePath else it.fileData.videoId
                    }
                    if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                    getFileItems().add(it.fileData)
                    // A video counts as local when it has no videoId yet, whatever its path looks
                    // like.
                    if (it.fileData.videoId.isNullOrEmpty()) {
                        localFileList.add(it.fileData)
                    }
                }
                is KoalaAudioView -> {
                    val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                        if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                    }
                    if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                    getFileItems().add(it.fileData)
                    if (!filePath.startsWith("http")) {
                        localFileList.add(it.fileData)
                    }
                }
                is KoalaFileView -> {
                    val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                        if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                    }
                    if (filePath.isNullOrEmpty()) return@forEach // ignore empty view

                    getFileItems().add(it.fileData)
                    if (!filePath.startsWith("http")) {
                        localFileList.add(it.fileData)
                    }
                }
            }
        }
        return localFileList
    }
}
