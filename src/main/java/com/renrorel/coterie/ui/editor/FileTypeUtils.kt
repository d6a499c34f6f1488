package com.renrorel.coterie.ui.editor

/** Which kind of media a file extension (".jpg" or "jpg") names, by its mime type. */
object FileTypeUtils {
    fun isImage(extension: String?): Boolean = mimeOf(extension).startsWith("image/")
    fun isVideo(extension: String?): Boolean = mimeOf(extension).startsWith("video/")
    fun isAudio(extension: String?): Boolean = mimeOf(extension).startsWith("audio/")

    private fun mimeOf(extension: String?): String = EditorFileUtils.getMimeType("file." + extension.orEmpty().removePrefix("."))
}
