package com.renrorel.coterie.extension

import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.utils.LogUtils
import java.io.File
import java.io.InputStream

/** Files the app downloads and saves: where they go, and the gallery. */
object FileExt {

    /** Where a chat picture of space [identifier] is kept once downloaded. */
    fun buildPath(url: String, identifier: String, ext: String?): String {
        val dir = File(AppStorage.imageDir(), identifier).apply { mkdirs() }
        return File(dir, fileNameOf(url, ext)).absolutePath
    }

    fun writeStream(input: InputStream, path: String) {
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { input.copyTo(it) }
    }

    fun deleteFile(file: File) {
        if (file.isFile) file.delete()
    }
}

/** A file name for the picture at [url]: one name a link, with the link's extension (or [ext]). */
private fun fileNameOf(url: String, ext: String? = null): String {
    val last = Uri.parse(url).lastPathSegment.orEmpty()
    val suffix = ext?.takeIf { it.isNotEmpty() } ?: last.substringAfterLast('.', "jpg")
    return Integer.toHexString(url.hashCode()) + "." + suffix
}

/** The original of a picture at [url], once saved. */
fun originalFilePath(url: String): String = File(AppStorage.imageDir(), fileNameOf(url)).absolutePath

fun String.savedImagePath(): String = originalFilePath(this)

/** A downloaded copy of the picture at [url], in the cache. */
fun cachedFilePath(url: String): String = File(LogUtils.getCacheDir(null), fileNameOf(url)).absolutePath

/** The gallery is told of the new picture. */
fun File.notifyGallery() {
    @Suppress("DEPRECATION")
    MyApp.instance.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(this)))
}

/** A copy of the picture in the app's album, named after [source] (its link or path); the copy. */
fun File.saveImgToAlbum(source: String): File {
    val album = (MyApp.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: MyApp.instance.filesDir).apply { mkdirs() }
    val copy = copyTo(File(album, fileNameOf(source)), overwrite = true)
    copy.notifyGallery()
    return copy
}

fun File.exportToGallery(): File = saveImgToAlbum(absolutePath)

/** Human-readable size: "512B", "1.5KB", "2.3MB". */
fun formatFileSize(size: Any?): String {
    val bytes = (size as? Number)?.toLong() ?: size?.toString()?.toLongOrNull() ?: 0L
    return when {
        bytes < 1024 -> "${bytes}B"
        bytes < 1024 * 1024 -> String.format("%.1fKB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format("%.1fMB", bytes / (1024.0 * 1024))
        else -> String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024))
    }
}

/** The icon of a document by its extension or type ("pdf", "DOCX"...); -1 for one with no icon. */
@JvmName("fileIconResOf")
fun String?.fileIconRes(): Int {
    val type = this?.lowercase()?.trimStart('.') ?: return -1
    val known = listOf("pdf", "doc", "docx", "txt", "xls", "xlsx", "csv", "ppt", "pptx", "key", "zip", "rar", "7z")
    return if (type in known) R.drawable.svg_file else -1
}

fun fileIconRes(type: String?): Int = type.fileIconRes()
