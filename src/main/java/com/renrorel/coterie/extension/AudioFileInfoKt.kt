/*
 * Reads an audio file's duration with MediaMetadataRetriever and wraps it into an AttachmentAudio,
 * together with the file's path, its size, a describe result and a random .m4a title, with -1 as
 * the first value.
 */
package com.renrorel.coterie.extension

import android.media.MediaMetadataRetriever
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.ui.editor.EditorFileUtils
import java.io.File
import java.util.UUID

fun File.getAudioInfo(): AttachmentAudio {
    var time = 0.0
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(absolutePath)
        // Milliseconds divided by 1000 give seconds, so 2500 gives 2.5. On any failure time stays
        // 0.0, and the retriever is released either way.
        time =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toDouble() / 1000
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        retriever.release()
    }

    val size = length()
    val audioPath = absolutePath
    val devicesId = EditorFileUtils.describe(audioPath)
    val title = "${UUID.randomUUID()}.m4a"
    return AttachmentAudio(
        -1,
        audioPath,
        time,
        title,
        size,
        devicesId
    )
}
