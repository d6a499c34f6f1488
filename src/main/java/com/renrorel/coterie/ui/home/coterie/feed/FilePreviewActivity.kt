/*
 * Shows a screen for one file attachment and lets the user open it once a local copy exists.
 * onCreate reads the attachment and identifier from the intent, sets the identifier so the coterie
 * is resolved, and fills in the header and file details. After storage permissions are granted it
 * asks a view model for a fresh attachment with a URL. showPreview then uses the file from the
 * app's storage directory if it is already there, or downloadFile streams it to a temporary file
 * and renames it to the final name. Both paths check that the target stays inside that directory
 * before touching disk.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.mutableDrawableOf as mutableDrawable
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.network.viewmodel.TopicOperationViewModel
import com.renrorel.coterie.network.viewmodel.TopicViewModel
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.EditorFileUtils
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.utils.FileTypeColors
import com.renrorel.coterie.utils.ImageUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.utils.ToastUtils
import com.werb.azure.Azure
import java.io.File
import java.io.IOException
import kotlin.properties.Delegates
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okio.Okio

class FilePreviewActivity : AppBaseActivity() {

    companion object {

        /**
         * Builds the intent with the attachment and identifier, then posts the launch and its
         * slide-in animation to the main looper. The exit animation in finish mirrors this one.
         */
        fun start(activity: Activity, attachmentFile: AttachmentFile, identifier: String) {
            Intent(activity, FilePreviewActivity::class.java).apply {
                putExtra(Param.attachmentKey(), attachmentFile)
                putExtra(Param.IDENTIFIER, identifier)
                Handler(Looper.getMainLooper()).post {
                    activity.startActivity(this)
                    activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
                }
            }
        }
    }

    /**
     * Set from the intent extra in onCreate; any use before then throws.
     */
    private lateinit var fileAttachment: AttachmentFile

    private val topicOperationViewModel by lazy {
        ViewModelProviders.of(this, TopicViewModel.Factory()).get(TopicOperationViewModel::class.java)
    }

    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    /**
     * Null until identifier is assigned, and stays null if CoterieStore has no entry for it.
     */
    private var coterie: Coterie? = null

    // Resolves the coterie whenever the identifier changes.
    private var identifier: String by Delegates.observable("") { _, _, newValue ->
        coterie = CoterieStore.getCoterie(newValue)?.space
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_file_preview)

        fileAttachment = intent.getSerializableExtra(Param.attachmentKey()) as AttachmentFile

        val identifier = intent.getStringExtra(Param.IDENTIFIER)

        // Must run before clearFloatAudio, because that call reads coterie to tint the preview
        // button and would skip the tint while coterie is still null.
        this.identifier = identifier

        clearFloatAudio()

        findViewById<AppCompatImageView>(ViewIds.Id.file).apply {
            val background = this@FilePreviewActivity.mutableDrawable(R.drawable.widget_view_feed_file)
            val type = FileData.getFileType(fileAttachment.filename)
            val backgroundColor = this@FilePreviewActivity.colorOf(FileTypeColors.colorFor(type))
            // SRC_IN replaces the drawable's own colour with the colour for this file type while
            // keeping its shape. mutableDrawable is used so the tint stays on this drawable.
            background.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN)
            setBackgroundDrawable(background)
        }

        val type = FileData.getFileType(fileAttachment.filename)

        // "?" is the type value that shows the generic icon. Any other value is printed as the
        // type label instead.
        if (type != "?") {
            findViewById<AppCompatImageView>(ViewIds.Id.default_file).apply {
                visibility = View.GONE
            }

            findViewById<EmojiAppCompatTextView>(ViewIds.Id.type).apply {
                visibility = View.VISIBLE

                this.text = type
            }

        } else {
            findViewById<AppCompatImageView>(ViewIds.Id.default_file).apply {
                visibility = View.VISIBLE
            }
            findViewById<EmojiAppCompatTextView>(ViewIds.Id.type).apply {
                visibility = View.GONE
            }
        }

        findViewById<EmojiAppCompatTextView>(ViewIds.Id.fileName).apply {
            text = fileAttachment.filename
        }
        findViewById<AppCompatTextView>(ViewIds.Id.fileSize).apply {
            text = EditorFileUtils.formatSize(fileAttachment.size)
        }
        // Denied permissions close the screen without fetching anything. Granted ones start the
        // fetch.
        Azure(this)
            .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe { granted ->
                if (granted) {
                    loadFileUrl(fileAttachment)
                } else {
                    finish()
                }
            }
            .request()

    }

    /**
     * Asks for a fresh copy of the attachment, and the copy returned is what carries the download
     * URL. Subject attachments go through the punch view model and topic attachments through the
     * topic view model. When both subject and topicKey are null, no request is made and the screen
     * shows only the name and size.
     */
    private fun loadFileUrl(attachment: AttachmentFile) {

        val subject = attachment.subject

        if (subject != null) {

            punchViewModel.fetchSubjectFile(identifier, subject.activityId, subject.id, attachment.id.toString()) { newAttachment ->
                showPreview(newAttachment)
            }
        } else {

            val topicKey = attachment.topicKey

            if (topicKey != null) {
                topicOperationViewModel.loadTopicFile(identifier, topicKey, attachment.id) { newAttachment ->
                    showPreview(newAttachment)
                }
            }
        }
    }

    private fun showPreview(attachment: AttachmentFile) {
        // Without a URL nothing can be loaded, so the progress bar and preview button stay hidden.
        if (attachment.url == null) return

        val externalDir = AppStorage.dirFor(attachment)

        val localFile = File(externalDir, attachment.filename)

        // filename comes from the server, so a name such as "../x" would resolve outside the
        // storage directory. Such names stop here with an error toast.
        if (!isInsideDir(localFile, File(externalDir, ""))) {
            ToastUtils.show(this, this.stringOf(R.string.download_error))
            return
        }

        // A file under the final name is taken as already downloaded, and the preview button opens
        // it without a new request.
        if (localFile.exists()) {

            findViewById<AppCompatTextView>(ViewIds.Id.preview).visibility = View.VISIBLE

            findViewById<AppCompatTextView>(ViewIds.Id.preview).setOnClickListener {
                ImageUtils.openFile(localFile, this)
            }
        } else {
            findViewById<ProgressBar>(ViewIds.Id.to_progress_bar).apply {
                visibility = View.VISIBLE
            }

            downloadFile(attachment)
        }

    }

    private fun downloadFile(attachment: AttachmentFile) {
        val url = attachment.url ?: return

        // The okhttp callbacks run off the main thread, so each UI change in the error and
        // completion paths is posted to the main looper.
        ImageUtils.sendRequest(url, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {

                Handler(Looper.getMainLooper()).post {
                    ToastUtils.show(this@FilePreviewActivity, this@FilePreviewActivity.stringOf(R.string.download_error))

                    findViewById<ProgressBar>(ViewIds.Id.to_progress_bar).apply {
                        visibility = View.INVISIBLE
                    }
                }
            }

            override fun onResponse(call: Call?, response: Response?) {

                val body = response?.body()
                // A missing body or a non-2xx status is an error. The body is closed so the
                // connection is released.
                if (body == null || response?.isSuccessful != true) {
                    body?.close()
                    Handler(Looper.getMainLooper()).post {
                        ToastUtils.show(this@FilePreviewActivity, this@FilePreviewActivity.stringOf(R.string.download_error))

                        findViewById<ProgressBar>(ViewIds.Id.to_progress_bar).apply {
                            visibility = View.INVISIBLE
                        }
                    }
                    return
                }

                val totalSize = body.contentLength()

                val externalDir = AppStorage.dirFor(attachment)

                val localFile = File(externalDir, attachment.filename)

                // Repeats the containment check from showPreview, because this path is reached
                // from the network callback.
                if (!isInsideDir(localFile, File(externalDir, ""))) {
                    body.close()
                    Handler(Looper.getMainLooper()).post {
                        ToastUtils.show(this@FilePreviewActivity, this@FilePreviewActivity.stringOf(R.string.download_error))

                        findViewById<ProgressBar>(ViewIds.Id.to_progress_bar).apply {
                            visibility = View.INVISIBLE
                        }
                    }
                    return
                }

                // The bar's max is the byte count from contentLength, so progress is shown
                // directly in bytes.
                findViewById<ProgressBar>(ViewIds.Id.to_progress_bar).apply {
                    max = totalSize.toInt()
                }

                var totalReadLength = 0L

                var remainByte = 0L

                LogUtils.log("totalSize = $totalSize")

                // Bytes go to a ".part" file first. The final name only appears after the rename
                // below, so showPreview does not treat a half-written download as complete.
                val tempFile = File(externalDir, attachment.filename + ".part")

                // Streams the body into a temporary file, updating the progress bar as it goes.
                body.source().use { source ->
                    Okio.buffer(Okio.sink(tempFile)).use { localSink ->

                        val byteArray = localSink.buffer()
                        // Each read pulls at most 8 KiB and appends it to the sink's own buffer.
                        // The use block closes the sink, which writes out whatever is still
                        // buffered.
                        val maxByteCount = 8 * 1024L
                        remainByte = source.read(byteArray, maxByteCount)

                        // source.read returns -1 at end of stream, which ends the loop. A read
                        // that returns 0 still loops.
                        while (remainByte != -1L) {

                            totalReadLength += remainByte

                            val readLength = totalReadLength

                            // Integer percent of bytes read so far. For example, with totalSize
                            // 16384 and 8192 bytes read, 8192 * 100 / 16384 gives 50.
                            val percent = readLength.toInt() * 100 / totalSize

                            LogUtils.log("progress = $percent%")

                            findViewById<ProgressBar>(ViewIds.Id.to_progress_bar).setProgress(readLength.toInt())

                            remainByte = source.read(byteArray, maxByteCount)

                            LogUtils.log("readLen = $remainByte")
                        }
                    }
                }

                // Moves the completed temp file onto the name that showPreview checks for.
                tempFile.renameTo(localFile)

                // Shows the preview button, hides the progress bar and makes the button open the
                // downloaded file.
                Handler(Looper.getMainLooper()).post {

                    findViewById<AppCompatTextView>(ViewIds.Id.preview).apply {
                        visibility = View.VISIBLE
                    }
                    findViewById<ProgressBar>(ViewIds.Id.to_progress_bar).apply {
                        visibility = View.INVISIBLE
                    }
                    findViewById<AppCompatTextView>(ViewIds.Id.preview).setOnClickListener {
                        ImageUtils.openFile(localFile, this@FilePreviewActivity)
                    }
                }
            }
        })
    }

    /**
     * Sets up the toolbar with a back icon that finishes the screen and a fixed title. When the
     * coterie is known and has a theme colour, it also tints the preview button's rounded
     * background with that colour.
     */
    private fun clearFloatAudio() {
        findViewById<Toolbar>(ViewIds.Id.toolbar).apply {
            setNavigationIcon(this@FilePreviewActivity.drawableOf(R.drawable.svg_back))
        }
        findViewById<Toolbar>(ViewIds.Id.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle).let {
            it.text = this@FilePreviewActivity.stringOf(R.string.file_preview)
            it.setTextColor(this@FilePreviewActivity.colorOf(R.color.colorTitleTextLevel1))
        }

         coterie?.theme_color?.let {
             val drawable = this@FilePreviewActivity.mutableDrawable(R.drawable.default_round_corner_bg_with_custom_color).apply {
                 setColorFilter(it.color(), PorterDuff.Mode.SRC_IN)
             }

             findViewById<AppCompatTextView>(ViewIds.Id.preview).setBackgroundDrawable(drawable)
        }
    }

    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first. The directory path
     * gets a trailing separator, so "/a/files2/x" does not pass for "/a/files". The length check
     * rejects the directory itself. If either path cannot be resolved, the result is false.
     */
    private fun isInsideDir(file: File, dir: File): Boolean {
        return try {
            val base = dir.canonicalPath
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            val target = file.canonicalPath
            target.startsWith(prefix) && target.length > prefix.length
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Plays the slide-out animation that mirrors the one used in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

}
