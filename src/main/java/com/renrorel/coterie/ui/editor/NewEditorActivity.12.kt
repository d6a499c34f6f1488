package com.renrorel.coterie.ui.editor

import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.LinkData
import com.renrorel.coterie.model.ParseHtmlVideoResponse
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_new_editor.*
import org.kodein.di.KodeinAware
import java.io.File
import java.io.FileInputStream
import java.util.Date
import java.util.UUID

open class NewEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.OnEditorClick,
    KoalaRichEditorView.EditorCallbacks.OnFileClick,
    KoalaRichEditorView.EditorCallbacks.OnImageClick,
    KoalaRichEditorView.EditorCallbacks.OnVideoClick,
    KoalaRichEditorView.EditorCallbacks.OnAudioClick,
    KoalaRichEditorView.EditorCallbacks.OnLinkClick,
    KoalaRichEditorView.EditorCallbacks.OnTextChange,
    KoalaRichEditorView.EditorCallbacks.OnSelectionChange,
    KodeinAware {

    private lateinit var dropDraftDialog: AskDialog
    private lateinit var uploadErrorDialog: AskDialog
    private var selectedDate: Date? = null
    private lateinit var dropShareDialog: AskDialog
    private var selectionStart = -1
    private var selectionEnd = -1

    private fun setMenuVisibility(visibility: Int) {
        findViewById<RelativeLayout>(R.id.menu).visibility = visibility
        findViewById<RecyclerView>(R.id.recycle_labels).visibility = visibility
        // The title bar is hidden together with the menu, but showing the menu does not bring it
        // back.
        if(visibility == View.GONE){
            findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = visibility
        }
    }

    private fun dismissAllDialogs() {
        // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws after
        // the activity state has been saved.
        if (menuDialog.isAdded) {
            menuDialog.dismissAllowingStateLoss()
        }
        if (imageDialog.isAdded) {
            imageDialog.dismissAllowingStateLoss()
        }
        if (fileDialog.isAdded) {
            fileDialog.dismissAllowingStateLoss()
        }
        if (videoDialog.isAdded) {
            videoDialog.dismissAllowingStateLoss()
        }
        if (audioDialog.isAdded) {
            audioDialog.dismissAllowingStateLoss()
        }
        // These dialogs are lateinit and may never have been created; reading one before
        // assignment throws UninitializedPropertyAccessException.
        if (this::dropShareDialog.isInitialized) {
            if (dropShareDialog.isAdded) {
                dropShareDialog.dismissAllowingStateLoss()
            }
        }
        if (this::dropDraftDialog.isInitialized) {
            if (dropDraftDialog.isAdded) {
                dropDraftDialog.dismissAllowingStateLoss()
            }
        }
        if (this::uploadErrorDialog.isInitialized) {
            if (uploadErrorDialog.isAdded) {
                uploadErrorDialog.dismissAllowingStateLoss()
            }
        }
    }

    /**
     * 添加文件
     */
    private fun onFileSelected(filePath: String, keepFocus: Boolean = true) {
        /**
         * 当文件数量超过最大限制的时候
         */
        val fileCount = editor.fileCount
        // Up to 10 files are allowed; the 11th is rejected with a toast and nothing is inserted.
        if (fileCount >= 10) {
            ToastUtils.show(this, stringOf(this, R.string.max_file_size))
            return
        }
        val fileData = FileData()
        val file = File(filePath)
        if (!file.exists()) {
            ToastUtils.show(this, stringOf(this, R.string.file_not_found))
            return
        }

        var fis: FileInputStream? = null
        // Size comes from an opened channel; if opening or reading fails, File.length() is used
        // instead. The stream is closed in finally on both paths.
        val fileSize = try {
            fis = FileInputStream(file)
            fis.channel.size()
        } catch (e: Exception) {
            file.length()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                // a failed close does not affect the measured size
            }
        }

        // A size exactly equal to fileSizeLimit is still accepted; only larger files are rejected.
        if (fileSize > fileSizeLimit) {
            /**
             * 文件超大
             */
            ToastUtils.show(this, stringOf(this, R.string.limit_file_upload_size))
            return
        }
        fileData.apply {
            // Type codes in this class: 0 image, 1 file, 2 video, 3 audio.
            type = 1
            this.filePath = filePath
            this.fileSize = fileSize
            title = EditorFileUtils.getTitle(filePath)
            // A fresh random name per insert, so picking the same path twice still gives two
            // distinct entries.
            fileName = UUID.randomUUID().toString()
            desc = EditorFileUtils.formatSize(fileSize)
            contentType = EditorFileUtils.getMimeType(filePath)
            // The path is passed along with the content type here, unlike for images, video and
            // audio.
            fileExtension = ".${EditorFileUtils.extensionOf(contentType, filePath)}"
        }
        editor.insertFile(fileData, false, false, keepFocus)
        onReceivedError()
    }

    private fun onLinkSelected(
        url: String,
        title: String,
        keepFocus: Boolean = true
    ) {
        LinkData().apply {
            this.url = url
            this.title = title
        }.let {
            // Title and url are passed to the editor exactly as given; no check is made here.
            editor.insertLink(it, false, false, keepFocus)
        }
        onReceivedError()
    }


    private fun onImageSelected(
        filePath: String,
        originalPic: Boolean = false,
        keepFocus: Boolean = true
    ) {
        if (EditorFileUtils.isSupported(filePath).not()) {
            ToastUtils.show(this, stringOf(this, R.string.not_supported_file_type))
            return
        }

        /**
         * 当图片数量超过最大限制的时候
         */
        val imageCount = editor.imageCount
        // Up to 50 images; the check runs before the file is opened, so rejected images are never
        // measured.
        if (imageCount >= 50) {
            ToastUtils.show(this, stringOf(this, R.string.max_image_size))
            return
        }
        val file = File(filePath)
        var fis: FileInputStream? = null
        // Same measurement as for files: channel size first, File.length() when the stream cannot
        // be opened or read.
        val fileSize = try {
            fis = FileInputStream(file)
            fis.channel.size()
        } catch (e: Exception) {
            file.length()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                // a failed close does not affect the measured size
            }
        }
        val fileData = FileData().apply {
            type = 0
            this.filePath = filePath
            title = EditorFileUtils.getTitle(filePath)
            fileName = UUID.randomUUID().toString()
            contentType = EditorFileUtils.getMimeType(filePath)
            // An "unKnow" result from extensionOf becomes "jpg", so an image never gets an
            // "unKnow" extension.
            fileExtension = ".${EditorFileUtils.extensionOf(contentType).let { if (it == "unKnow") "jpg" else it }}"
            desc = EditorFileUtils.formatSize(fileSize)
            this.fileSize = fileSize
            // Stored as the strings "1" and "0", not as a boolean.
            this.original_pic = if(originalPic) "1" else "0"
        }
        editor.insertImage(fileData, false, false, keepFocus)
        onReceivedError()
    }

    private fun addImages(
        imagePart: ArrayList<String>,
        originalPic: Boolean,
        keepFocus: Boolean
    ) {
        // Accepted images are collected and handed to the editor in one insertImages call after
        // the loop.
        val fileDataList = ArrayList<FileData>()
        for (filePath in imagePart) {
            // An unsupported path is skipped with a toast; the remaining paths are still
            // processed.
            if (EditorFileUtils.isSupported(filePath).not()) {
                ToastUtils.show(
                    this,
                    stringOf(this, R.string.not_supported_file_type)
                )
                continue
            }
            /**
             * 当图片数量超过最大限制的时候
             */
            val imageCount = editor.imageCount
            // The count is read from the editor, which only receives this batch after the loop.
            if (imageCount >= 50) {
                ToastUtils.show(this, stringOf(this, R.string.max_image_size))
                continue
            }
            val file = File(filePath)
            var fis: FileInputStream? = null
            val fileSize = try {
                fis = FileInputStream(file)
                fis.channel.size()
            } catch (e: Exception) {
                file.length()
            } finally {
                try {
                    fis?.close()
                } catch (e: Exception) {
                    // a failed close does not affect the measured size
                }
            }
            val fileData = FileData().apply {
                type = 0
                this.filePath = filePath
                title =
                    EditorFileUtils.getTitle(filePath)
                fileName = UUID.randomUUID().toString()
                contentType =
                    EditorFileUtils.getMimeType(filePath)
                fileExtension = ".${
                    EditorFileUtils.extensionOf(contentType)
                        .let { if (it == "unKnow") "jpg" else it }
                }"
                desc = EditorFileUtils.formatSize(fileSize)
                this.fileSize = fileSize
                this.original_pic = if(originalPic) "1" else "0"
            }
            fileDataList.add(fileData)
        }
        editor.insertImages(fileDataList, false, false, keepFocus)
        onReceivedError()
    }

    private fun addVideo(bean: VideoBean, keepFocus: Boolean) {
        val videoFile = File(bean.path)
        var fis: FileInputStream? = null
        val videoSize = try {
            fis = FileInputStream(videoFile)
            fis.channel.size()
        } catch (e: Exception) {
            videoFile.length()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                // a failed close does not affect the measured size
            }
        }
        // Checked after measuring; a size exactly equal to videoSizeLimit is accepted.
        if (videoSize > videoSizeLimit) {
            ToastUtils.show(this, stringOf(this, R.string.limit_video_upload_size))
            return
        }
        val filePath = bean.path

        val fileData = FileData().apply {
            type = 2
            this.filePath = filePath
            title = EditorFileUtils.getTitle(filePath)
            fileName = UUID.randomUUID().toString()
            desc = EditorFileUtils.formatSize(videoSize)
            contentType = EditorFileUtils.getMimeType(filePath)
            fileExtension = ".${EditorFileUtils.extensionOf(contentType)}"
            fileSize = videoSize
            // Duration and dimensions come straight from the picker's VideoBean; this method does
            // not measure them.
            duration = bean.duration
            width = bean.width
            height = bean.height
        }
        editor.insertVideo(fileData, false, false, keepFocus)
        onReceivedError()
    }

    private fun addParsedVideoLink(
        response: ParseHtmlVideoResponse,
        keepFocus: Boolean
    ) {
        // A parsed video is inserted as a link with a cover, not as an uploaded file, so no size
        // check applies.
        val linkData = LinkData().apply {
            url = response.url
            title = response.title
            cover = response.cover
        }
        editor.insertVideoLink(linkData, false, false, keepFocus)
        onReceivedError()
    }

    private fun onAudioSelected(
        audio: AttachmentAudio,
        newLine: Boolean = false,
        keepFocus: Boolean = true,
    ) {
        if (EditorFileUtils.isSupported(audio.path).not()) {
            ToastUtils.show(this, stringOf(this, R.string.not_supported_file_type))
            return
        }
        val videoFile = File(audio.path)
        var fis: FileInputStream? = null
        val audioSize = try {
            fis = FileInputStream(videoFile)
            fis.channel.size()
        } catch (e: Exception) {
            videoFile.length()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                // a failed close does not affect the measured size
            }
        }
        val filePath = audio.path
        val fileData = FileData().apply {
            type = 3
            this.filePath = filePath
            title = EditorFileUtils.getTitle(filePath)
            fileName = UUID.randomUUID().toString()
            desc = EditorFileUtils.formatSize(audioSize)
            contentType = EditorFileUtils.getMimeType(filePath)
            fileExtension = ".${EditorFileUtils.extensionOf(contentType)}"
            // fileSize is taken from the AttachmentAudio, while desc is built from the size
            // measured above.
            fileSize = audio.fileSize
            duration = audio.duration
        }
        // newLine is passed in the third position, where the other insert calls pass false.
        editor.insertAudio(fileData, false, newLine, keepFocus)
        onReceivedError()
    }

}
