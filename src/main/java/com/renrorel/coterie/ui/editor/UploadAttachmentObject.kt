package com.renrorel.coterie.ui.editor

import com.google.gson.annotations.SerializedName
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Vote
import java.io.Serializable
import com.renrorel.coterie.model.Att as AttMap

/**
 * The body of a new or edited topic: its html content and attachments, with the title, label ids,
 * partition and vote where the editor has them. The attachments go up keyed by their place in the
 * content, as topics carry them.
 */
class UploadAttachmentObject(att: Att, var content: String) {
    var title: String? = null
    var labels: List<String>? = null
    @SerializedName("partition_id")
    var partition: String? = null
    var vote: Vote? = null
    val attachments: AttMap = att.toMap()
    val html: String get() = content
    val attachment: AttMap get() = attachments

    companion object {
        /** The attachments of a body, each list in content order. */
        class Att : Serializable {
            var images: MutableList<AttachmentImage>? = null
            var videos: MutableList<AttachmentVideo>? = null
            var audios: MutableList<AttachmentAudio>? = null
            var files: MutableList<AttachmentFile>? = null

            fun toMap(): AttMap = AttMap().also { m ->
                m.images = images?.associateByTo(LinkedHashMap()) { it.position.toString() }
                m.videos = videos?.associateByTo(LinkedHashMap()) { it.position.toString() }
                m.audios = audios?.associateByTo(LinkedHashMap()) { it.position.toString() }
                m.files = files?.associateByTo(LinkedHashMap()) { it.position.toString() }
            }
        }
    }
}
