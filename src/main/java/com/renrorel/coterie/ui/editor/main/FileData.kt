package com.renrorel.coterie.ui.editor.main

import android.webkit.MimeTypeMap
import java.io.Serializable

/**
 * One attachment of the rich editor: a local file (filePath) until it is uploaded, then its
 * address (fileUrl). type: 0 image, 1 file, 2 video, 3 audio.
 */
class FileData : Serializable {
    var type: Int = 0
    var filePath: String = ""
    var fileUrl: String? = null
    var fileName: String = ""
    var fileExtension: String = ""
    var contentType: String = ""
    var title: String = ""
    var desc: String = ""
    var fileSize: Long = 0
    var width: Int = 0
    var height: Int = 0
    var duration: Double = 0.0
    var videoId: String? = null
    var cover_url: String? = null
    var original_pic: String? = null

    /** The attachment kind the server names: image, file, video or audio. */
    fun getFileType(): String = when (type) {
        0 -> "image"
        2 -> "video"
        3 -> "audio"
        else -> "file"
    }

    /** The kind read from the mime type, for files picked without a known type. */
    fun getFileTypeByMimeType(): String = when {
        contentType.startsWith("image/") -> "image"
        contentType.startsWith("video/") -> "video"
        contentType.startsWith("audio/") -> "audio"
        else -> "file"
    }

    companion object {
        /** The type label of a file from its name's extension, upper case ("PDF"); "?" without one. */
        fun getFileType(fileName: String?): String =
            fileName?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }?.uppercase() ?: "?"

        /** The type label of a file from its mime type ("application/pdf" gives "PDF"). */
        fun getFileTypeByMimeType(mimeType: String?): String =
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.uppercase() ?: "?"
    }
}
