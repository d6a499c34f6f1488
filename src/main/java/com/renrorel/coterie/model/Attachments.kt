package com.renrorel.coterie.model

import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import java.io.Serializable

/** Fields every attachment row shares when shown in an attachment list. */
abstract class AttachmentBase : Serializable {
    var position: Int = 0
    var isSingle: Boolean = false
    var isAutoPlay: Boolean = false
    var originalWidth: Int = 0
    var originalHeight: Int = 0
}

/** An image attachment; [url] is the OSS url, sizes in px. */
class AttachmentImage() : AttachmentBase() {
    var id: String? = null
    var url: String = ""
    var title: String? = null
    var width: Int = 0
    var height: Int = 0
    var fileSize: String? = null
    var original_pic: String? = null
    var previewUrl: String? = null
    var identify: String? = null
    var imageKeys: List<String>? = null

    val originalUrl: String? get() = original_pic
    val originUrl: String? get() = original_pic
    /** A long image: more than three times as high as wide. */
    val isLarge: Boolean get() = width > 0 && height > width * 3

    constructor(position: Int, fileData: FileData) : this() {
        this.position = position
        url = fileData.fileUrl ?: fileData.filePath ?: ""
        title = fileData.fileName
        width = fileData.width
        height = fileData.height
        fileSize = fileData.fileSize?.toString()
        original_pic = fileData.original_pic?.toString()
    }
}

/** A video attachment; [id] is the player's video id, [url] the cover or play url. */
class AttachmentVideo() : AttachmentBase() {
    var id: String = ""
    var url: String? = null
    var cover: String? = null
    var title: String? = null
    var duration: Double = 0.0
    var size: Long = 0
    var width: Int = 0
    var height: Int = 0
    var ready: Boolean? = null
    var disabled: Boolean = false
    var canPlay: Boolean? = null
    var autoLoad: Boolean? = null
    @set:JvmName("setAutoPlayVideo")
    var autoPlay: Boolean = false
    var isFullWidth: Boolean = false
    var playPosition: Int = 0
    var targetId: String? = null
    var headers: Map<String, String>? = null
    var feedPosition: Int = 0
    var isFeed: Boolean = false
    /** False in a topic's detail, where the video is shown and not edited. */
    var editable: Boolean = true
    /** The play layer over the cover; a preview shows the cover alone. */
    var layerShown: Boolean = true

    fun showLayer(show: Boolean) {
        layerShown = show
    }

    val imageUrl: String? get() = cover ?: url
    val thumbUrl: String? get() = cover
    val hasThumb: Boolean get() = !cover.isNullOrEmpty()
    val hasUrl: Boolean get() = !url.isNullOrEmpty()
    /** Playback position is remembered per video. */
    val cacheKey: String get() = id.ifEmpty { url.orEmpty() }

    constructor(position: Int, fileData: FileData) : this() {
        this.position = position
        id = fileData.videoId ?: ""
        url = fileData.fileUrl ?: fileData.filePath
        title = fileData.fileName
        width = fileData.width
        height = fileData.height
        duration = fileData.duration?.toString()?.toDoubleOrNull() ?: 0.0
    }
}

/** An audio attachment; playback state arrives as AudioStateEvents. */
class AttachmentAudio() : AttachmentBase() {
    var id: String? = null
    var url: String? = null
    var path: String? = null
    var title: String? = null
    var fileName: String? = null
    var duration: Double = 0.0
    var size: Long = 0
    var deviceId: String? = null
    var progress: Double = 0.0
    var topicId: String? = null
    var space: Coterie? = null
    var avatarUrl: String? = null
    var floatAudioType: FloatAudioType? = null
    var audioState: AudioStateEvent? = null
    /** The subject a floating player opened from a daily subject goes back to. */
    var spaceActivity: SpaceActivity? = null

    // The detail lists set these under the names the float player reads.
    var coterie: Coterie?
        get() = space
        set(value) { space = value }
    var coverUrl: String?
        get() = avatarUrl
        set(value) { avatarUrl = value }

    val audioId: String get() = id ?: url ?: path.orEmpty()
    val avatar: String? get() = avatarUrl
    val fileSize: Long get() = size

    constructor(position: Int, fileData: FileData) : this() {
        this.position = position
        url = fileData.fileUrl
        path = fileData.filePath
        title = fileData.title
        fileName = fileData.fileName
        duration = fileData.duration?.toString()?.toDoubleOrNull() ?: 0.0
        size = fileData.fileSize?.toString()?.toLongOrNull() ?: 0
    }

    constructor(position: Int, path: String, duration: Double, title: String, size: Long, deviceId: String) : this() {
        this.position = position
        this.path = path
        this.duration = duration
        this.title = title
        this.fileName = title
        this.size = size
        this.deviceId = deviceId
    }

    fun updateState(event: AudioStateEvent) {
        audioState = event
    }

    /** Where a floating player was started from. */
    enum class FloatAudioType { DESC, DETAIL, NOTE, SUBJECT }
}

/** A file attachment. */
class AttachmentFile() : AttachmentBase() {
    var id: Int = 0
    var url: String? = null
    var filename: String = ""
    var size: Long = 0
    var isDeleted: Boolean = false
    var fullWidth: Boolean = false
    var topicKey: String? = null
    var subject: Subject? = null

    val name: String get() = filename

    constructor(position: Int, fileData: FileData) : this() {
        this.position = position
        url = fileData.fileUrl
        filename = fileData.fileName ?: ""
        size = fileData.fileSize?.toString()?.toLongOrNull() ?: 0
    }
}

/** The attachments of a topic or comment, keyed by their position in the body ("0", "1", ...). */
class Att : Serializable {
    var images: MutableMap<String, AttachmentImage>? = null
    var videos: MutableMap<String, AttachmentVideo>? = null
    var audios: MutableMap<String, AttachmentAudio>? = null
    var files: MutableMap<String, AttachmentFile>? = null

    val audio: AttachmentAudio? get() = audios?.values?.firstOrNull()

    /** Image urls in key order. */
    val allImages: List<String>
        get() = images.orEmpty().entries.sortedBy { it.key.toIntOrNull() ?: Int.MAX_VALUE }.map { it.value.url }

    val allSize: Int get() = images.orEmpty().size + videos.orEmpty().size + audios.orEmpty().size + files.orEmpty().size

    /** All attachments ordered by their key. */
    fun all(): List<AttachmentBase> =
        listOf(images, videos, audios, files).flatMap { it.orEmpty().entries }
            .sortedBy { it.key.toIntOrNull() ?: Int.MAX_VALUE }
            .map { entry -> entry.value.also { it.position = entry.key.toIntOrNull() ?: 0 } }

    fun firstAtt(): AttachmentBase? = all().firstOrNull()

    /** The text a share of these attachments carries: a file's name or an audio's title. */
    fun shareText(): String? = files?.values?.firstOrNull()?.filename ?: audio?.title

    /** In preview mode videos don't play automatically. */
    fun isPreview(preview: Boolean) {
        videos?.values?.forEach { it.autoPlay = !preview }
    }
}

/** "More attachments" row: the counts behind a topic's first attachment. */
class AttachmentMore(
    val attachment: AttachmentBase?,
    val topic: Topic?,
    val imageCount: Int = 0,
    val videoCount: Int = 0,
    val fileCount: Int = 0
)

/** The attachment part of a comment request. */
class CommentAtt(val images: List<AttachmentImage>) : Serializable
