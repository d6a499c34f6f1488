package com.renrorel.coterie.model

import com.renrorel.coterie.ui.editor.UploadAttachmentObject
import java.io.Serializable

/** Body of creating or updating a punch activity; "0"/"1" flags as the server takes them. */
class PunchRequestModel(
    var identifier: String,
    var allowFill: String,
    var allowMulti: String,
    var autoTopic: String,
    var dakaTimeType: String,
    var expiryType: String,
    var requiredNote: String,
    var ownerJoin: String,
    var title: String
) : Serializable {
    var description: String? = null
    var dayStart: String? = null
    var dayEnd: String? = null
    var expiryEnd: String? = null
    var fillType: String? = null
    var noteRuleWord: String = "0"
    var noteRuleImage: String = "0"
    var noteRuleAudio: String = "0"
    var noteRuleVideo: String = "0"
    var showInHome: Boolean = false
    var notice: String? = null
    var noticeTime: String? = null
    var status: Int = 1
    var defaultRule: Int = 1
    var body: String? = null
    var subjectDate: String? = null
    var subjectTitle: String? = null
    var partition_id: String? = null
    var attachments: UploadAttachmentObject.Companion.Att? = null
}

/** Body of a punch note; [id] is the note when it is edited. */
class PunchNoteRequestModel(
    var identifier: String,
    var date: String?,
    var content: String?,
    var labels: List<String>?,
    var attachments: UploadAttachmentObject.Companion.Att?,
    var id: String? = null,
    var pinnedLabels: List<String>? = null
) {
    constructor(groupId: String, eventId: String?, content: String?, pinnedLabels: List<String>?, attachments: UploadAttachmentObject.Companion.Att?) :
        this(groupId, null, content, pinnedLabels, attachments, eventId, pinnedLabels)
}

/** Body of a new punch score (remark) on a note. */
class AddPunchScoreRequestModel(var id: String, var editorScore: String? = null, var content: String? = null, var audio: Map<String, String>? = null)

/** Body of an edited punch score; [id] is the remark. */
class ChangePunchScoreRequestModel(var id: String, var editorScore: String?, var content: String?, var audio: Map<String, String>?) {
    var identifier: String = ""
}

/** Body of a new day theme. */
class CreateSubjectRequestModel(
    var activityId: String,
    var subjectTitle: String?,
    var serviceIdentifier: String?,
    var subjectDate: String?,
    var subjectStatus: String?,
    var identifier: String,
    var attachments: UploadAttachmentObject.Companion.Att?
)

/** Body of an edited day theme. */
class FixSubjectRequestModel(
    var activityId: String,
    var subjectId: String,
    var subjectTitle: String?,
    var serviceIdentifier: String?,
    var subjectDate: String?,
    var subjectStatus: String?,
    var identifier: String,
    var attachments: UploadAttachmentObject.Companion.Att?
)

/** A punch score (remark) on a note. */
class RemarkModel : Serializable {
    var id: String = ""
    var content: String? = null
    var score: Int = 0
    var user: com.renrorel.coterie.ui.login.UserInfo? = null
    var audio: AttachmentAudio? = null
    var link: ParsedLink? = null
    var images: MutableMap<String, AttachmentImage>? = null
    var video: AttachmentVideo? = null
    /** The remark's index in its topic, set when its audio changes. */
    var position: Int = 0
}
