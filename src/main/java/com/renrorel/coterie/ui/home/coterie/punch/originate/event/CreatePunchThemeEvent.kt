package com.renrorel.coterie.ui.home.coterie.punch.originate.event

import com.renrorel.coterie.ui.editor.UploadAttachmentObject
import java.io.Serializable

/**
 * The theme of a punch day written in the theme editor: its draft file (path), html body, title,
 * date and status, and its attachments. The editor reads body as html/content and attachment as
 * attachments when the event comes back to it.
 */
data class CreatePunchThemeEvent(
    val path: String,
    val body: String?,
    val subjectTitle: String?,
    val subjectDate: String?,
    val subjectStatus: String?,
    val attachment: UploadAttachmentObject.Companion.Att?
) : Serializable {
    val html: String? get() = body
    val content: String? get() = body
    val attachments: UploadAttachmentObject.Companion.Att? get() = attachment
}
