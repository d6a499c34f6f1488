package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.stringOf as resolveString
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.LinkData
import com.renrorel.coterie.model.ParseHtmlVideoResponse
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.utils.OSSUtils
import com.renrorel.coterie.utils.ToastUtils
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

abstract class AbsEditorActivity : AbsKeyBoardActivity(),
        KoalaRichEditorView.EditorCallbacks.OnVideoInsertListener,
         KoalaRichEditorView.EditorCallbacks.OnLinkClickListener,
         KoalaRichEditorView.EditorCallbacks.OnImageUploadListener,
         KoalaRichEditorView.EditorCallbacks.OnImageInsertListener,
         KoalaRichEditorView.EditorCallbacks.OnAudioInsertListener,
         KoalaRichEditorView.EditorCallbacks.OnFileInsertListener,
         CoroutineScope {

    protected fun insertFile(selectedFilePath: String, replaceSelection: Boolean) {
        // The limit of 10 files is checked before the path is checked, so a full editor reports
        // the limit even for a missing file.
        if (find<KoalaRichEditorView>(ViewIds.id.editor).getFileCount() >= 10) {
            ToastUtils.show(this, resolveString(this, R.string.max_file_size))
            return
        }

        var fileData = FileData()
        val f = File(selectedFilePath)
        if (!f.exists()) {
            ToastUtils.show(this, resolveString(this, R.string.file_not_found))
            return
        }
        var fileSize = 0L
        var fis: FileInputStream? = null
        // The size is read through the opened channel. If the file cannot be opened, the size
        // falls back to File.length(). Errors on close are ignored so they cannot cancel the
        // insert.
        try {
            fis = FileInputStream(f)
            fileSize = fis.channel.size()
        } catch (ex: Exception) {
            fileSize = f.length()
        } finally {
            try {
                fis?.close()
            } catch (ex: Exception) {
            }
        }

        // Only sizes strictly above maxFileSize are rejected; a file of exactly that size is
        // accepted.
        if (fileSize > maxFileSize) {
            ToastUtils.show(this, resolveString(this, R.string.limit_file_upload_size))
            return
        }
        // In this file, type 0 is used for images, 1 for files, 2 for video and 3 for audio.
        fileData.type = 1
        fileData.filePath = selectedFilePath
        fileData.fileSize = fileSize
        fileData.title = EditorFileUtils.fileTitle(selectedFilePath)
        // Each insert gets a fresh UUID, so inserting the same path twice still yields two
        // different file names.
        fileData.fileName =  UUID.randomUUID().toString()
        fileData.desc = EditorFileUtils.fileSizeDesc(fileSize)
        fileData.contentType = EditorFileUtils.contentTypeOf(selectedFilePath)
        fileData.fileExtension =
         "." + EditorFileUtils.extensionOf(fileData.contentType, selectedFilePath)

        find<KoalaRichEditorView>(ViewIds.id.editor).addFile(
            fileData, false, false, replaceSelection
        )
        // Every insert path ends with onEditorIdle after the editor has been updated.
        onEditorIdle()
    }

    protected fun insertLink(linkUrl: String, linkTitle: String?, replaceSelection: Boolean = true) {
        val linkData = LinkData()
        linkData.url = linkUrl
        linkData.title = linkTitle
        val find = find<KoalaRichEditorView>(ViewIds.id.editor)
        find.addLink(linkData, false, false, replaceSelection)
        onEditorIdle()
    }

    //插入解析之后的视频
    protected fun insertParsedVideo(bean : ParseHtmlVideoResponse , replaceSelection: Boolean){
        val linkData = LinkData()
        linkData.url = bean.url
        linkData.title = bean.title
        linkData.cover= bean.cover
        val find = find<KoalaRichEditorView>(ViewIds.id.editor)
        find.addParsedLink(linkData, false, false, replaceSelection)
        onEditorIdle()
    }

    protected fun insertImage(selectedImagePath: String, original_pic: Boolean = false, replaceSelection: Boolean = true) {
        if (!EditorFileUtils.isSupportedType(selectedImagePath)) {
            ToastUtils.show(this, resolveString(this, R.string.not_supported_file_type))
            return
        }

        if (find<KoalaRichEditorView>(ViewIds.id.editor).getImageCount() >= 50) {
            ToastUtils.show(this, resolveString(this, R.string.max_image_size))
            return
        }

        val f = File(selectedImagePath)
        var fileSize = 0L
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(f)
            fileSize = fis.channel.size()
        } catch (ex: Exception) {
            fileSize = f.length()
        } finally {
            try {
                fis?.close()
            } catch (ex: Exception) {
            }
        }

        var fileData = FileData()
        fileData.type = 0
        fileData.filePath = selectedImagePath
        fileData.title = EditorFileUtils.fileTitle(selectedImagePath)
        fileData.fileName =  UUID.randomUUID().toString()
        fileData.contentType = EditorFileUtils.contentTypeOf(selectedImagePath)
        var ext = EditorFileUtils.extensionOf(fileData.contentType)
        // An image whose content type gives no known extension is stored as .jpg. Unlike
        // insertFile, the path is not passed to extensionOf here.
        if (ext == "unKnow") {
            ext = "jpg"
        }
        fileData.fileExtension = "." + ext
        fileData.desc = EditorFileUtils.fileSizeDesc(fileSize)
        fileData.fileSize  = fileSize
        fileData.original_pic = if(original_pic) "1" else "0"

        find<KoalaRichEditorView>(ViewIds.id.editor).addImage(
            fileData, false, false, replaceSelection
        )
        onEditorIdle()
    }

    protected fun insertImages(
        selectedImagePaths: ArrayList<String>,
        original_pic: Boolean = false,
        replaceSelection: Boolean = true
    ) {
        val imageDatas = ArrayList<FileData>()
        selectedImagePaths.map {
            if (!EditorFileUtils.isSupportedType(it)) {
                ToastUtils.show(this, resolveString(this, R.string.not_supported_file_type))
                // A rejected path is skipped with a toast, and the rest of the batch is still
                // processed.
                return@map
            }
            // The limit of 50 is checked against images already in the editor. Paths collected
            // earlier in this call are only added after the loop.
            if (find<KoalaRichEditorView>(ViewIds.id.editor).getImageCount() >= 50) {
                ToastUtils.show(this, resolveString(this, R.string.max_image_size))
                return@map
            }

            val f = File(it)
            var fileSize = 0L
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(f)
                fileSize = fis.channel.size()
            } catch (ex: Exception) {
                fileSize = f.length()
            } finally {
                try {
                    fis?.close()
                } catch (ex: Exception) {
                }
            }

            val fileData = FileData()
            fileData.type = 0
            fileData.filePath = it
            fileData.title = EditorFileUtils.fileTitle(it)
            fileData.fileName =  UUID.randomUUID().toString()
            fileData.contentType = EditorFileUtils.contentTypeOf(it)
            var ext = EditorFileUtils.extensionOf(fileData.contentType)
            if (ext == "unKnow") {
                ext = "jpg"
            }
            fileData.fileExtension = "." + ext
            fileData.desc = EditorFileUtils.fileSizeDesc(fileSize)
            fileData.fileSize  = fileSize
            fileData.original_pic = if(original_pic) "1" else "0"
            imageDatas.add(fileData)
        }

        // All accepted images are added in one call. If every path was skipped, an empty list is
        // passed.
        find<KoalaRichEditorView>(ViewIds.id.editor).addImages(
            imageDatas, false, false, replaceSelection
        )
        onEditorIdle()
    }

    protected fun insertVideo(videoBean: VideoBean, replaceSelection: Boolean = true) {

        val f = File(videoBean.path)
        var fileSize = 0L
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(f)
            fileSize = fis.channel.size()
        } catch (ex: Exception) {
            fileSize = f.length()
        } finally {
            try {
                fis?.close()
            } catch (ex: Exception) {
            }
        }
        // Video has no count limit and no type check; only its size is bounded by maxVideoSize.
        if (fileSize > maxVideoSize ) {
            ToastUtils.show(this, resolveString(this, R.string.limit_video_upload_size))
            return
        }

        val selectedFilePath = videoBean.path
        var fileData = FileData()
        fileData.type = 2
        fileData.filePath = selectedFilePath
        fileData.title = EditorFileUtils.fileTitle(selectedFilePath)
        fileData.fileName =   UUID.randomUUID().toString()
        fileData.desc = EditorFileUtils.fileSizeDesc(fileSize)
        fileData.contentType = EditorFileUtils.contentTypeOf(selectedFilePath)
        fileData.fileExtension = "." + EditorFileUtils.extensionOf(fileData.contentType)
        fileData.fileSize  = fileSize
        fileData.duration = videoBean.duration
        fileData.width  = videoBean.width  // width
        fileData.height = videoBean.height // height
        find<KoalaRichEditorView>(ViewIds.id.editor).addVideo(
            fileData, false, false, replaceSelection
        )
        onEditorIdle()
    }

    protected fun insertAudio(
        audioBean: AttachmentAudio, original_pic: Boolean = false, replaceSelection: Boolean = true
    ) {
        if (!EditorFileUtils.isSupportedType(audioBean.path)) {
            ToastUtils.show(this, resolveString(this, R.string.not_supported_file_type))
            return
        }

        val f = File(audioBean.path)
        var fileSize = 0L
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(f)
            fileSize = fis.channel.size()
        } catch (ex: Exception) {
            fileSize = f.length()
        } finally {
            try {
                fis?.close()
            } catch (ex: Exception) {
            }
        }
        val selectedFilePath = audioBean.path
        var fileData = FileData()
        fileData.type = 3
        fileData.filePath = selectedFilePath
        fileData.title = EditorFileUtils.fileTitle(selectedFilePath)
        fileData.fileName =  UUID.randomUUID().toString()
        // The description uses the measured size, but fileSize on the next lines takes
        // audioBean.size, so the two can differ.
        fileData.desc = EditorFileUtils.fileSizeDesc(fileSize)
        fileData.contentType = EditorFileUtils.contentTypeOf(selectedFilePath)
        fileData.fileExtension = "." + EditorFileUtils.extensionOf(fileData.contentType)
        fileData.fileSize  = audioBean.size
        fileData.duration = audioBean.duration
        find<KoalaRichEditorView>(ViewIds.id.editor).addAudio(
            fileData,
            false, original_pic, replaceSelection
        )
        onEditorIdle()
    }

    protected fun refreshAttachments() {
        applyOrientation()
        if (isPageInitialized) {
            progressDialog2.show()
        } else {
            showLoading(true, false)
        }
        refreshFileLists()
        // The total must be set before the first upload starts, because the uploaded count is
        // derived from it.
        getUploadCallback().setTotal(imageFiles.size)
        uploadNextFile()
    }

    // Uploads the pending files one after another, starting with the first in the list
    private fun uploadNextFile()  {
        // Only the head of the list is handled. An entry that already has an http URL is dropped
        // here and the next one is tried at once, while a local entry stays at the head as long as
        // its upload runs.
        if (imageFiles.size > 0) {
            val fileData = imageFiles[0]
            // A stored remote URL wins over the local path, so entries uploaded on an earlier pass
            // are skipped instead of being sent again.
            var url = if(fileData.fileUrl.isNullOrEmpty()) fileData.filePath else fileData.fileUrl
            //未上传
            if (!url.startsWith("http")) {
                getUploadCallback().setUrl(url)
                getUploadCallback().setFileData(fileData)
                // The video upload is used only for type 2 entries whose path needs an OSS upload;
                // every other local entry, video or not, goes through uploadFile.
                if (EditorFileUtils.needsOssUpload(url) && fileData.type == 2) {  //2:video
                    OSSUtils.uploadVideo(
                        fileData,getUploadCallback() as OSSUtils.OssUploadCallback, coterie3?.identifier ?: ""
                    )
                } else {
                    OSSUtils.uploadFile(
                        url, true, getUploadCallback() as OSSUtils.OssUploadCallback,
                        coterie3?.identifier ?: ""
                    )
                }
            } else {
                imageFiles.remove(fileData)
                // The uploaded count is the total minus what remains. With a total of 5 and 3
                // entries left, it reports 2.
                getUploadCallback().setUploaded(getUploadCallback().getTotal() - imageFiles.size)
                uploadNextFile()
            }
        } else {
            // Reached only when the list is empty, which ends the recursion.
            finishUploads()
        }
    }

    @Synchronized
    private fun finishUploads() {
        // The list is checked again, so a call made while files are still pending leaves the
        // dialog and views unchanged.
        if (imageFiles.isEmpty()) {
            progressDialog2.dismiss()
            if (isPageInitialized) {
                showLoading(true, false)
            }
            initViews()
        }
    }

}
