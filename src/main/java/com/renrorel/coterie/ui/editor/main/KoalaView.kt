package com.renrorel.coterie.ui.editor.main

import android.content.Context
import android.text.TextUtils
import android.widget.FrameLayout
import android.widget.TextView

/** An attachment block: one line of text naming what it holds; a tap reaches the editor's listeners. */
abstract class KoalaView(context: Context) : FrameLayout(context), KBaseView {
    protected val label = TextView(context).apply {
        setPadding(24, 24, 24, 24)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    init {
        addView(label)
    }

    protected fun esc(s: String?): String = TextUtils.htmlEncode(s ?: "")
}

/** A block holding an uploaded or local file (image, video, audio, file, slider). */
abstract class KoalaFileBlock(context: Context, var fileData: FileData) : KoalaView(context) {
    val mData: FileData get() = fileData
    val content: String get() = fileData.fileUrl ?: fileData.filePath

    init {
        label.text = fileData.title.ifEmpty { fileData.fileName }
    }

    override fun html(): String {
        val tag = fileData.getFileType()
        return "<$tag src=\"${esc(content)}\" data-name=\"${esc(fileData.title)}\" data-size=\"${fileData.fileSize}\"" +
                (if (fileData.videoId != null) " data-id=\"${esc(fileData.videoId)}\"" else "") +
                (if (fileData.duration > 0) " data-duration=\"${fileData.duration}\"" else "") + "></$tag>"
    }
}
