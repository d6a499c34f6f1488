package com.renrorel.coterie.ui.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.MimeTypeMap
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.utils.LogUtils
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID

/** File facts for the editor's attachments: names, mime types, sizes, image compression. */
object EditorFileUtils {

    private const val unknown = "unKnow"
    /** An original image above this size is not sent as it is. */
    private const val originalLimit = 20L * 1024 * 1024
    private const val maxSide = 1920

    /** The file's name without its extension. */
    fun getTitle(path: String): String = File(path).nameWithoutExtension

    fun getMimeType(path: String): String {
        val ext = File(path).extension.lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4" -> "video/mp4"
            "3gp" -> "video/3gpp"
            "mov" -> "video/quicktime"
            "m4a" -> "audio/mp4"
            "mp3" -> "audio/mpeg"
            "aac" -> "audio/aac"
            "wav" -> "audio/x-wav"
            "pdf" -> "application/pdf"
            "txt" -> "text/plain"
            else -> ""
        }
    }

    /** The extension for a mime type, else the path's own; "unKnow" when neither gives one. */
    fun extensionOf(contentType: String, path: String? = null): String {
        MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)?.let { return it }
        when (contentType) {
            "image/jpeg" -> return "jpg"
            "image/png" -> return "png"
            "image/gif" -> return "gif"
            "video/mp4", "audio/mp4" -> return if (contentType.startsWith("audio")) "m4a" else "mp4"
            "audio/mpeg" -> return "mp3"
            "application/pdf" -> return "pdf"
        }
        return path?.let { File(it).extension }?.takeIf { it.isNotEmpty() } ?: unknown
    }

    fun formatSize(size: Long): String = when {
        size >= 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1fG", size / (1024.0 * 1024 * 1024))
        size >= 1024L * 1024 -> String.format(Locale.ROOT, "%.1fM", size / (1024.0 * 1024))
        size >= 1024 -> String.format(Locale.ROOT, "%.1fK", size / 1024.0)
        else -> "${size}B"
    }

    /** A readable, non-empty file of a known type. */
    fun isSupported(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val f = File(path)
        return f.isFile && f.length() > 0 && getMimeType(path).isNotEmpty()
    }

    fun isImageFile(path: String?): Boolean = path != null && getMimeType(path).startsWith("image/")

    fun isSupportedVideo(path: String): Boolean = getMimeType(path) in setOf("video/mp4", "video/3gpp", "video/quicktime")

    /** A local path still to be uploaded (an uploaded one is an http address). */
    fun needsOssUpload(url: String?): Boolean = !url.isNullOrEmpty() && !url.startsWith("http")

    /** The photos' total size, and whether one of them is over the limit for an original. */
    fun calcSourceLength(paths: List<String>): Pair<Long, Boolean> {
        val sizes = paths.map { File(it).length() }
        return Pair(sizes.sum(), sizes.any { it > originalLimit })
    }

    /** A stable id of a recording, from its path. */
    fun describe(path: String): String = UUID.nameUUIDFromBytes(path.toByteArray()).toString()

    /** Copies made by compressImage sit in the cache folder, as do GIFs left as they are. */
    fun isCompressed(path: String): Boolean =
        path.startsWith(LogUtils.getCacheDir(MyApp.instance)) || getMimeType(path) == "image/gif"

    /** Writes a JPEG copy of the image, at most maxSide wide or high unless original. */
    fun compressImage(src: String, dst: String, original: Boolean) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src, bounds)
        var sample = 1
        if (!original) while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val decoded = BitmapFactory.decodeFile(src, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return
        val longest = maxOf(decoded.width, decoded.height)
        val bitmap = if (!original && longest > maxSide) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * maxSide / longest).coerceAtLeast(1),
                (decoded.height * maxSide / longest).coerceAtLeast(1), true).also { if (it !== decoded) decoded.recycle() }
        } else decoded
        FileOutputStream(dst).use { bitmap.compress(Bitmap.CompressFormat.JPEG, if (original) 100 else 80, it) }
        bitmap.recycle()
    }

    /** An image file as the editor's FileData; null when the file is missing. */
    fun toFileData(path: String, originalPic: String): FileData? {
        val f = File(path)
        if (!f.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        return FileData().apply {
            type = 0
            filePath = path
            fileName = f.name
            title = getTitle(path)
            contentType = getMimeType(path)
            fileExtension = "." + extensionOf(contentType, path)
            fileSize = f.length()
            desc = formatSize(fileSize)
            width = bounds.outWidth
            height = bounds.outHeight
            original_pic = originalPic
        }
    }

    /** The editor's tag for an audio attachment at its position. */
    fun toHtml(audio: AttachmentAudio): String = "<attachment type=\"audio\" id=\"${audio.position}\"/>"
}
