package com.renrorel.coterie.ui.editor.main

import java.io.Serializable

/**
 * What a punch editor is opened for: the punch activity (punchId), its subject, the day the note
 * or theme is for, and the activity's deadline. noteType "1" is a note for a past day.
 */
class TypeEditorExtModel(
    activityId: String? = null,
    subjectID: String? = null,
    isDaily: String? = null,
    extData: String? = null,
    val title: String? = null,
    targetDate: String? = null,
    deadline: String? = null,
    timeTravel: String? = null,
    punchCardSubjectId: String? = null,
    punchCardType: String? = null,
    /** The text of the remark being edited. */
    val content: String? = null,
    /** The user's remark on the note when a score is changed, empty for a new score. */
    val remarkId: String = ""
) : Serializable {

    val punchId: String = activityId ?: ""
    /** What the block above the paragraphs shows: the ext data given, else the theme's title its openers pass. */
    val extData: String? = extData ?: title
    val activityId: String get() = punchId
    private var subject: String = subjectID ?: punchCardSubjectId ?: ""
    val subjectId: String get() = subject
    private val kind: String? = isDaily ?: punchCardType
    val date: String? = targetDate ?: timeTravel
    val punchDate: String? = date
    val cardType: String? = kind
    val endDate: String = deadline ?: ""

    fun punchId(): String = punchId
    fun activityId(): String = punchId
    fun subjectId(): String = subject
    fun setSubjectId(id: String) {
        subject = id
    }
    fun noteType(): String? = kind
    fun type(): String? = kind
    fun timestamp(): String? = date
    fun punchDate(): String? = date
}
