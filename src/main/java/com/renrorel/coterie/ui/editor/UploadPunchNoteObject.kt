package com.renrorel.coterie.ui.editor

import com.google.gson.annotations.SerializedName

/** The body of a punch note (or score): its kind, subject, html content, label ids, attachments and punch time. */
class UploadPunchNoteObject(
    val type: String?,
    val subject: String?,
    @SerializedName("subject_id") val subjectId: String?,
    val content: String,
    val labels: List<String>,
    val attachments: UploadAttachmentObject.Companion.Att?,
    @SerializedName("partition_id") val partition: String? = null,
    @SerializedName("punch_time") val punchTime: String? = null
)
