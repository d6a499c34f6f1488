package com.renrorel.coterie.ui.editor

import android.content.Intent
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.extension.toDisplayTitle
import com.renrorel.coterie.extension.toDisplayUrl
import com.renrorel.coterie.ui.editor.main.CardUtils
import com.renrorel.coterie.ui.editor.main.EditorView
import com.renrorel.coterie.ui.editor.main.KoalaAudioView
import com.renrorel.coterie.ui.editor.main.KoalaCardView
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaFileView
import com.renrorel.coterie.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.coterie.ui.editor.main.KoalaImageView
import com.renrorel.coterie.ui.editor.main.KoalaLinkView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.KoalaSliderView
import com.renrorel.coterie.ui.editor.main.KoalaVideoView
import com.renrorel.coterie.ui.editor.main.KoalaVoteView
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.applyFullScreen
import com.renrorel.coterie.utils.applyNormalScreen
import com.renrorel.coterie.utils.fileToUri
import com.renrorel.coterie.utils.getCaptureDir
import com.renrorel.coterie.utils.LogUtils.getStorageDir
import com.renrorel.coterie.utils.LogUtils.log as printLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Coroutines launched from this activity run on the main dispatcher through MainScope.
 */
abstract class AbsEditorActivity: AbsKeyBoardActivity(), KoalaRichEditorView.EditorCallbacks.ImageListener, KoalaRichEditorView.EditorCallbacks.VideoListener, KoalaRichEditorView.EditorCallbacks.AudioListener, KoalaRichEditorView.EditorCallbacks.FileListener, KoalaRichEditorView.EditorCallbacks.LinkListener,  KoalaRichEditorView.EditorCallbacks.VoteListener, CoroutineScope by MainScope() {

    companion object {
        private lateinit var HEX_DIGITS: CharArray

        private var draftTimestamp = 0L
    }

    private var dirty = false
    private var isFullScreen = false
    private lateinit var captureFileName: String
    private var contentChanged = false

    protected fun refreshFileLists() {
        getImageFiles().clear()
        getFileAttachments().clear()

        findViewById<KoalaRichEditorView>(R.id.editor).allViews.forEach {
            when {
                it is KoalaImageView -> {
                    // A remote URL takes precedence over the local path. Views with neither are
                    // skipped and get no attachment entry.
                    val path = if (it.fileData.fileUrl.isNullOrEmpty()) it.fileData.filePath else it.fileData.fileUrl
                    if (path.isNullOrEmpty()) {
                        return@forEach
                    }
                    // Attachments are added in editor order, and buildHtml2 turns that order into
                    // attachment ids.
                    getFileAttachments().add(it.fileData)
                    // getImageFiles() collects only entries that are still local, meaning their
                    // path does not start with "http". These are the ones still needing upload.
                    if (!path.startsWith("http")) {
                        getImageFiles().add(it.fileData)
                    }
                }
                it is KoalaVideoView -> {
                    val path = if (it.fileData.videoId.isNullOrEmpty()) it.fileData.filePath else it.fileData.videoId
                    if (path.isNullOrEmpty()) {
                        return@forEach
                    }
                    getFileAttachments().add(it.fileData)
                    // A video counts as local only while it has no videoId, regardless of its file
                    // path.
                    if (it.fileData.videoId.isNullOrEmpty()) {
                        getImageFiles().add(it.fileData)
                    }
                }
                it is KoalaAudioView -> {
                    val path = if (it.fileData.fileUrl.isNullOrEmpty()) it.fileData.filePath else it.fileData.fileUrl
                    if (path.isNullOrEmpty()) {
                        return@forEach
                    }
                    getFileAttachments().add(it.fileData)
                    if (!path.startsWith("http")) {
                        getImageFiles().add(it.fileData)
                    }
                }
                it is KoalaFileView -> {
                    val path = if (it.fileData.fileUrl.isNullOrEmpty()) it.fileData.filePath else it.fileData.fileUrl
                    if (path.isNullOrEmpty()) {
                        return@forEach
                    }
                    getFileAttachments().add(it.fileData)
                    if (!path.startsWith("http")) {
                        getImageFiles().add(it.fileData)
                    }
                }
            }

        }
    }


    /**
     * Builds the post body from the editor views in order. Text becomes p, h1, h2, blockquote or
     * li, media becomes <attachment>, and links, html videos and votes become <linkcard> or
     * <vote>.
     */
    protected fun buildHtml2(): String {
        val articleList: List<EditorView> = findViewById<KoalaRichEditorView>(R.id.editor).allViews
        // 0: 不在列表中, 1: 有序列表 <ol>, 2: 无序列表 <ul>
        var last = 0
        val sb = StringBuilder()
        var it = 0
        while (it < articleList.size) {
            val view = articleList[it]
            when {
                view is KoalaCardView -> {
                    when (last) {
                        1 -> sb.append("</ol>")
                        2 -> sb.append("</ul>")
                    }
                    last = 0
                    sb.appendCardHtml(view)
                }
                view is KoalaEditTextView -> {

                    // Each paragraph is emitted with this view's single style, so all of them are
                    // quotes, all headings, all list items, or all paragraphs.
                    val textList = view.splitParagraphs();
                    for (text in textList) {
                        when {
                            view.isQuote() -> {
                                when (last) {
                                    1 -> sb.append("</ol>")
                                    2 -> sb.append("</ul>")
                                }
                                last = 0
                                sb.append("<blockquote>")
                                // Quote text has its line breaks removed. Headings and plain
                                // paragraphs keep theirs.
                                sb.append(text.replace("\n", ""))
                                sb.append("</blockquote>")
                            }
                            view.headingLevel() == 1 -> {
                                when (last) {
                                    1 -> sb.append("</ol>")
                                    2 -> sb.append("</ul>")
                                }
                                last = 0
                                if (view.gravity == Gravity.CENTER) {
                                    sb.append("<h1 class=\"center-text\">")
                                } else {
                                    sb.append("<h1 class=\"left-text\">")

                                }
                                sb.append(text)
                                sb.append("</h1>")
                            }
                            view.headingLevel() == 2 -> {
                                when (last) {
                                    1 -> sb.append("</ol>")
                                    2 -> sb.append("</ul>")
                                }
                                last = 0
                                if (view.gravity == Gravity.CENTER) {
                                    sb.append("<h2 class=\"center-text\">")
                                } else {
                                    sb.append("<h2 class=\"left-text\">")

                                }
                                sb.append(text)
                                sb.append("</h2>")
                            }
                            view.listStyle() == 1 -> {
                                // Switching list style closes the other list first. For example,
                                // ordered, ordered, bulleted gives <ol><li/><li/></ol><ul><li/>.
                                when (last) {
                                    0 -> sb.append("<ol>")
                                    2 -> {
                                        sb.append("</ul>")
                                        sb.append("<ol>")
                                    }
                                }
                                last = 1
                                sb.append("<li>")
                                sb.append(text)
                                sb.append("</li>")
                            }
                            view.listStyle() == 2 -> {
                                when (last) {
                                    0 -> sb.append("<ul>")
                                    1 -> {
                                        sb.append("</ol>")
                                        sb.append("<ul>")
                                    }
                                }
                                last = 2
                                sb.append("<li>")
                                sb.append(text)
                                sb.append("</li>")
                            }
                            else -> {
                                when (last) {
                                    1 -> sb.append("</ol>")
                                    2 -> sb.append("</ul>")
                                }
                                last = 0
                                if (view.gravity == Gravity.CENTER) {
                                    sb.append("<p class=\"center-text\">")
                                } else {
                                    sb.append("<p class=\"left-text\">")

                                }
                                sb.append(text)
                                sb.append("</p>")
                            }
                        }
                        // Closes an open list only when the final view is a text view. After any
                        // other final view, the list was already closed by that view's own branch,
                        // or stays open if that view appends nothing.
                        if (it == articleList.size - 1) {
                            when (last) {
                                1 -> sb.append("</ol>")
                                2 -> sb.append("</ul>")
                            }
                            last = 0
                        }
                    }
                }
                view is KoalaImageView -> if (view.fileData != null) {
                    when (last) {
                        1 -> sb.append("</ol>")
                        2 -> sb.append("</ul>")
                    }
                    last = 0
                    sb.append("<attachment ").append("type=\"image\" ")
                        .append("id=\"" + getFileAttachments().indexOf(view.fileData) + "\"")
                        .append("/>")
                }
                view is KoalaVideoView -> {
                    if (view.fileData != null) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                        sb.append("<attachment ").append("type=\"video\" ")
                            .append("id=\"" + getFileAttachments().indexOf(view.fileData) + "\"")
                            .append("/>")
                    }
                }
                view is KoalaAudioView -> {
                    if (view.fileData != null) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                        sb.append("<attachment ").append("type=\"audio\" ")
                            .append("id=\"" + getFileAttachments().indexOf(view.fileData) + "\"")
                            .append("/>")
                    }
                }
                view is KoalaSliderView -> {
                }
                view is KoalaFileView -> {
                    if (view.fileData != null) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                        sb.append("<attachment ").append("type=\"file\" ")
                            .append("id=\"" + getFileAttachments().indexOf(view.fileData) + "\"")
                            .append("/>")
                    }
                }
                view is KoalaLinkView -> {
                    if (view.hasLinkData()) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                        sb.append("<linkcard ")
                        sb.append(
                            "href=\"" + view.linkData.url.toHtmlText() + "\" " + "data-index=\"" + it + "\"" +

                                    " data-image=\"" + (view.linkData.image ?: "").toHtmlText() + "\"" +

                                    " data-desc=\"" + (view.linkData.desc ?: "").toHtmlText() + "\" "
                        )

                        sb.append(">")
                        // Uses the URL as the visible text when there is no title.
                        sb.append((view.linkData.title?.toDisplayTitle() ?: view.linkData.url.toDisplayUrl()).toHtmlText())
                        sb.append("</linkcard>")
                    }

                }
                view is KoalaHtmlVideoView -> {
                    if(view.hasLinkData()) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                        sb.append("<linkcard ")
                        sb.append("href=\"" + view.linkData.url.toHtmlText() + "\" " + "data-index=\"" + it + "\"" +
                                " data-image=\"" + (view.linkData.image ?: "").toHtmlText() + "\"" +
                                " data-desc=\"" + (view.linkData.desc ?: "").toHtmlText() + "\" " +
                                "data-type=\"video\""
                        )
                        sb.append(">")
                        sb.append((view.linkData.title?.toDisplayTitle() ?: view.linkData.url.toDisplayUrl()).toHtmlText())
                        sb.append("</linkcard>")
                    }
                }
                view is KoalaVoteView -> {
                    when (last) {
                        1 -> sb.append("</ol>")
                        2 -> sb.append("</ul>")
                    }
                    last = 0
                    // data-index is the editor position, so two votes never share an index.
                    sb.append("<vote data-index=\"$it\">" + view.mData.id + "</vote>")
                }
            }
            it++
        }
        printLog(sb.toString())
        return sb.toString()
    }

    private fun StringBuilder.appendCardHtml(hView: KoalaCardView) = apply {
        hView.data?.let { card ->
            this.append(" <a href=\"")
                .append(card.url.toHtmlText()).append("\"")
                .append(">")
            val cardType = CardUtils.toCardType(card.type)
            when {

                // Link, related and Bili cards share the link-card style, and any unrecognised
                // type also falls back to it.
                cardType == EditorView.TYPE_LINK || cardType == EditorView.TYPE_RELATED_CARD || cardType == EditorView.TYPE_BILI -> {
                    this.append(" <div  class=\"msp-card link-card\" ")
                }
                cardType == EditorView.TYPE_MUSIC -> {
                    this.append(" <div  class=\"msp-card music-card\" ")
                }
                cardType == EditorView.TYPE_VIDEO -> {
                    this.append(" <div  class=\"msp-card video-card\" ")
                }
                else -> {
                    this.append(" <div  class=\"msp-card link-card\" ")
                }
            }
            this.append("src=\" ").append(card.url.toHtmlText()).append("\"").append(">")
                .append("<div class=\"card-main\">")
                .append("<div class=\"card-title\">").append(card.title.toHtmlText())
                .append("</div>")
                .append("<div class=\"card-intro\">").append(card.intro.toHtmlText()).append("</div>")
                .append("<div class=\"card-extra-info\">")
            // The icon image is added only when toIconUrl returns a non-empty value.
            if (!TextUtils.isEmpty(CardUtils.toIconUrl(card.icon))) {
                append("<img src=\"").append(CardUtils.toIconUrl(card.icon).toHtmlText()).append("\"/>")
            }
            append("<span >").append(card.source.toHtmlText()).append("</span>").append("</div>")
                .append("</div>")
                .append("<div class=\"card-thumbnail\">")
                .append("<img src=\"")
            // An empty thumbnail is replaced by the "default" icon URL, so the img tag always has
            // a source.
            if (!TextUtils.isEmpty(card.thumbnail)) {
                append(card.thumbnail.toHtmlText())
            } else {
                append(CardUtils.toIconUrl("default").toHtmlText())
            }
            append("\">").append("</div>")
                .append("</div>").append("</a>")
        }
    }

    /**
     * A null receiver becomes the four-character text "null", which is why optional link fields
     * are defaulted to "" before this is called.
     */
    private fun Any?.toHtmlText(): String = TextUtils.htmlEncode(toString())

    // 弹出打开文件选择器
    private fun openFilePicker() {
        // Reapplies the current full-screen or normal mode before the picker activity takes over
        // the screen.
        applyOrientation()
        val intentFile = Intent(Intent.ACTION_GET_CONTENT).apply {
            // Accepts any MIME type. CATEGORY_OPENABLE limits results to content that can be
            // opened as a stream.
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(intentFile, RequestCodes.PICK_FILE)
    }
    // 复制文件，失败时静默返回
    protected fun copyFile(fromFile: File, toFile: File) {
        var inStream: FileInputStream? = null
        var outStream: FileOutputStream? = null
        // Any read or write failure is swallowed, which can leave toFile partly written.
        try {
            inStream = FileInputStream(fromFile)
            outStream = FileOutputStream(toFile)

            // 缓冲数组
            val b = ByteArray(1024)
            var len = 0
            do {
                len = inStream.read(b)

                if (len == -1) {
                    break
                }
                outStream.write(b, 0, len)
            } while (true)
        } catch (e: Exception) {
        } finally {
            // 关闭流
            if (inStream != null)
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close.
                try {
                    inStream.close()
                } catch (e: Exception) {
                }
            if (outStream != null)
                try {
                    outStream.close()
                } catch (e: Exception) {
                }

        }
    }

    /**
     * 删除文件夹
     */
    protected fun deleteRecursively(folder: File) {
        if (folder.exists()) {
            // If the path is a plain file or cannot be listed, listFiles() returns null and
            // nothing is deleted, not even the path itself.
            val firstFiles = folder.listFiles() ?: return
            firstFiles.forEach {
                if (it.isDirectory()) {
                    deleteRecursively(it)
                } else {
                    it.delete()
                }
            }
        }
        // Also runs when the folder does not exist, which is harmless.
        folder.delete()
    }
    /**
     * 获取draft文件夹
     */
    protected fun getDraftDir(): String {

        // Drafts live in a draft subfolder of the app storage dir, and the folder is not created
        // here.
        return "${getStorageDir(MyApp.instance)}/draft"
    }
    // MD5 摘要的前 8 位十六进制字符，失败时返回 "unknown"
    protected fun hashString(str: String): String {

        var result = "unknown"
        try {
            val md = MessageDigest.getInstance("MD5")
            // Any exception here, including one raised while formatting the hex, leaves the result
            // as "unknown".
            result = toHexString(md.digest(str.toByteArray(charset("utf-8"))))

        } catch (e:Exception) {}
        return result

    }

    private fun toHexString(bytes:ByteArray):String {
        val sb = java.lang.StringBuilder(bytes.size * 2)
        for (i in 0 until bytes.size) {
            // toInt() sign-extends, so the mask keeps only the nibble. For the byte -85 (0xAB),
            // shr 4 gives -6 and masking gives 10, while -85 and 0x0f gives 11.
            sb.append(HEX_DIGITS[(bytes[i].toInt() shr 4) and 0x0f])
                .append(HEX_DIGITS[bytes[i].toInt() and 0x0f])
        }
        // A 16-byte MD5 digest gives 32 hex characters, and only the first 8 are kept.
        return if(sb.length > 8) sb.substring(0, 8) else sb.toString()

    }

    protected fun openCamera() {
        // The millisecond timestamp keeps names distinct between captures. The name is kept so
        // deleteCaptureFile can find the file later.
        captureFileName = "capture_" + System.currentTimeMillis() + ".jpg"
        val file = File(getCaptureDir(this), captureFileName)
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, fileToUri(file))
        }.also {
            startActivityForResult(it, RequestCodes.CAPTURE_IMAGE)
        }
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    protected fun enterEditMode() {
        // dirty stays true while the editor is in sort mode, and exitEditMode clears it.
        dirty = true
        findViewById<AppCompatTextView>(R.id.editor_title).text = getResString(R.string.modify_order)
        findViewById<KoalaRichEditorView>(R.id.editor).setSortMode(true)
        // The cover is shown over the menu while sorting and hidden again in exitEditMode.
        findViewById<View>(R.id.menu_cover).visibility = View.VISIBLE
    }

    protected fun exitEditMode() {
        findViewById<AppCompatTextView>(R.id.editor_title).text = getResString(R.string.edit_post)
        dirty = false
        findViewById<KoalaRichEditorView>(R.id.editor).setSortMode(false)
        findViewById<View>(R.id.menu_cover).visibility = View.GONE
    }

    protected fun applyOrientation() {
        if (isFullScreen) {
            applyFullScreen(this)
        } else {
            applyNormalScreen(this)
        }
    }

    private fun deleteCaptureFile() {
        // captureFileName is lateinit, so calling this before openCamera has run throws instead of
        // returning.
        if (captureFileName.isNotEmpty()) {
            val file = File(getCaptureDir(this@AbsEditorActivity), captureFileName)
            // The prefix and suffix check limits deletion to files named by openCamera.
            if (file.exists() && file.isFile && captureFileName.startsWith("capture_") && captureFileName.endsWith(".jpg")) {
                file.delete()
            }
        }
    }

}
